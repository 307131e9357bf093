/*
 * A Robolectric test of the conversation list. Two friends write to the signed-in account, and
 * DashConversationListFragment is opened inside FragmentContentActivity. The test checks the row
 * order and last messages, then deletes one friend through a row button. Finally it checks through
 * LetterService that the backend dropped that friendship.
 */
package com.peldevik.planB.im

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import backend.ImRoutes
import cn.com.landezo.im.ImHelper
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.letter.DashConversationListFragment
import com.peldevik.planB.ui.letter.friend.FriendsActivity
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    @After
    fun release() = ImHelper.release()

    @Test
    fun listsConversationsWithLastMessageAndDeletesFriend() {
        val red = ImKit.peer("小红")
        val green = ImKit.peer("小绿")
        val me = TestKit.signIn("小明")
        ImRoutes.befriend(me.userId!!, ImKit.id(red))
        ImRoutes.befriend(me.userId!!, ImKit.id(green))
        // The peers publish their profiles on login (as MainActivity does) and write to me.
        ImKit.imLogin(red)
        // Only the first peer publishes a profile, so its row shows a nickname while the other row
        // falls back to the IM id.
        ImHelper.updateSelfInfo(ImKit.hx(red), "小红", "", "0")
        ImHelper.sendMessage("在吗", me.imUser!!.account)
        ImHelper.sendMessage("你好呀", me.imUser!!.account)
        // The short sleep keeps the two peers' message times apart, so the later conversation
        // sorts first.
        Thread.sleep(10)
        ImKit.imLogin(green)
        ImHelper.sendMessage("明天见", me.imUser!!.account)
        ImKit.imLogin(me)

        val intent = Intent(ImKit.app, FragmentContentActivity::class.java)
            .putExtra("activity_content_class", DashConversationListFragment::class.java.name)
        val activity = Robolectric.buildActivity(FragmentContentActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list_conversation)
        // Latest first, each with its last message; the name comes from the peer's IM profile.
        ImKit.waitFor { ImKit.texts(list).contains("小红") }
        // Drops the delete labels and MM-dd HH:mm timestamps, leaving one name and one last
        // message per row.
        val rows = ImKit.texts(list).filter { it != "删除" && !it.matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d")) }
        assertEquals(listOf(ImKit.hx(green), "明天见", "小红", "你好呀"), rows)

        // Row 1 is the older conversation.
        list.getChildAt(1).findViewById<android.view.View>(R.id.tv_conversation_delete).performClick()
        ImKit.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(ImKit.hx(green), "明天见"), ImKit.texts(list).take(2))
        val service = RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
        // A synchronous call to the backend checks the friend list itself rather than the screen.
        val names = service.friends(LetterRequest(me.userId!!)).execute().body()!!.data!!.map { it.name }
        assertEquals(listOf("小绿"), names)

        activity.findViewById<android.view.View>(R.id.tv_friends).performClick()
        assertEquals(FriendsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
