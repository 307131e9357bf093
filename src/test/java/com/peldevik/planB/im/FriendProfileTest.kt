/*
 * Robolectric tests of FriendDetailActivity. Its Compose content is read through an empty compose
 * rule, because Robolectric builds the activity rather than the rule. One test checks the shown
 * name and the VIP mark, and that opening the profile replaced the cached IM nickname. The other
 * test checks that an unknown id closes the screen with a toast.
 */
package com.peldevik.planB.im

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import cn.com.landezo.im.ImHelper
import cn.com.landezo.im.user.ImUser
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.letter.friend.FriendDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun release() = ImHelper.release()

    private fun open(friendUserId: String) = Robolectric.buildActivity(FriendDetailActivity::class.java,
        Intent(ImKit.app, FriendDetailActivity::class.java).putExtra("friend_user_id", friendUserId)).setup().get()

    @Test
    fun showsProfileAndRefreshesTheImCache() {
        val red = ImKit.peer("小红", vipDays = 30, vipLogo = 1)
        val me = TestKit.signIn("小明")
        ImKit.imLogin(me)
        // Seeds the IM cache with an older nickname, so the final assertion shows that the profile
        // wrote the new name back.
        ImHelper.updateUserInfo(ImUser(ImKit.hx(red), "旧名字", "", "0"))

        // Opened from the chat, with the peer's IM id.
        open(ImKit.hx(red))
        // fetchSemanticsNodes does not fail when nothing matches, so it is polled before the
        // lookups that assert.
        ImKit.waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("小红")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("小红").assertExists()
        compose.onNodeWithContentDescription("VIP").assertExists()
        assertEquals("小红", ImHelper.loadUserInfo(ImKit.hx(red))!!.nickName)
    }

    @Test
    fun unknownUserClosesTheScreen() {
        TestKit.signIn("小明")
        // An IM id the backend does not know.
        val activity = open("hx-nobody")
        ImKit.waitFor { activity.isFinishing }
        assertEquals("暂时无法加载", ShadowToast.getTextOfLatestToast())
    }
}
