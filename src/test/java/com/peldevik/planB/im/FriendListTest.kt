/*
 * A Robolectric test of the friend list in FriendsActivity. Friends are grouped under pinyin
 * initials, with a - group for a friend without a name. The star mark is expected only for the
 * friend added through addFriend, and clicking a friend opens the chat. Friendships come from both
 * LetterService.addFriend and ImRoutes.befriend, and one peer removes the test account before the
 * list opens.
 */
package com.peldevik.planB.im

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.ImRoutes
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.ui.letter.friend.FriendsActivity
import com.peldevik.planB.web.http.FriendAddRequest
import com.peldevik.planB.web.http.FriendRemoveRequest
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendListTest {
    @Test
    fun friendsGroupedByPinyinInitialAndOpened() {
        val zhang = ImKit.peer("张三")
        val li = ImKit.peer("李四")
        val aming = ImKit.peer("阿明")
        // A peer with no userName, expected under the - heading with an empty text.
        val nameless = ImKit.peer(null)
        val gone = ImKit.peer("王五")
        val me = TestKit.signIn("小明")
        val service = RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
        // A plan partner (star friend), friends from letters, and one who removed me.
        service.addFriend(FriendAddRequest(me.userId!!, ImKit.id(zhang))).execute()
        listOf(li, aming, nameless, gone).forEach { ImRoutes.befriend(me.userId!!, ImKit.id(it)) }
        // The removal is sent with the peer's id first, and that peer is expected to be missing
        // from the list.
        service.removeFriend(FriendRemoveRequest(ImKit.id(gone), me.userId!!)).execute()

        val activity = Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_passengers)
        ImKit.waitFor { list.adapter!!.itemCount > 0 }
        // The expected groups run -, A, L, Z, and the removed peer does not appear.
        assertEquals(listOf("-", "", "A", "阿明", "L", "李四", "Z", "张三"), ImKit.texts(list))
        // Reads the star icon's visibility from the row that holds the name text.
        val star = { name: String -> (ImKit.withText(list, name).parent as View).findViewById<View>(R.id.iv_friend_star).visibility }
        assertEquals(View.VISIBLE, star("张三"))
        assertEquals(View.GONE, star("李四"))
        // queryStarFriends is a suspend call, so runBlocking waits for its result.
        assertEquals(listOf("张三"), runBlocking { service.queryStarFriends(LetterRequest(me.userId!!)) }.data!!.map { it.name })

        (ImKit.withText(list, "张三").parent as View).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, chat.component!!.className)
        assertEquals(ImKit.hx(zhang), chat.getStringExtra("conversation_id"))
        assertEquals("张三", chat.getStringExtra("activity_title"))
    }
}
