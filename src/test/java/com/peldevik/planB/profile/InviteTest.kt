/*
 * Tests the invitation rewards screen and the invitation share screen on the fake backend. The
 * rewards screen is Compose UI, so the tests poll its semantics tree through shown, which moves
 * the compose clock on with each call. The share screen is view-based and is checked through view
 * ids, toasts and the clipboard. The tests cover claiming rewards against the account's inviteNum,
 * saving the QR poster and copying the invite link, and keeping the link page across recreation.
 */
package com.peldevik.planB.profile

import android.content.ClipboardManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import backend.Store
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.profile.ProfileKit.account
import com.peldevik.planB.profile.ProfileKit.app
import com.peldevik.planB.profile.ProfileKit.follow
import com.peldevik.planB.profile.ProfileKit.launch
import com.peldevik.planB.profile.ProfileKit.pump
import com.peldevik.planB.profile.ProfileKit.waitToast
import com.peldevik.planB.ui.profile.award.InvitationActivity as ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Whether the text shows; the screen's clock moves on meanwhile (snackbars time out). */
    private fun shown(text: String): Boolean {
        // Advancing 500 ms per probe lets timed snackbars run out, so a text polled inside pump
        // can appear or go away.
        compose.mainClock.advanceTimeBy(500)
        return compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun rewardsAreClaimedAndAnUnearnedStageIsRefused() {
        TestKit.signIn()
        // With 60 invites, the first button claims all pending rewards at once, after which the
        // backend reports vipDays 420.
        account.addProperty("inviteNum", 60)
        val screen = launch(InvitationActivity::class.java)
        pump { shown("待领取 (60)") }
        compose.onNodeWithText("待领取 (60)").performClick()
        pump { shown("待领取 (0)") }
        assertEquals(420, Store.view(account).get("vipDays").asInt)
        // stages 30 and 50 are earned, 75 is not
        assertEquals(2, compose.onAllNodesWithText("待领取").fetchSemanticsNodes().size)
        assertEquals(3, compose.onAllNodesWithText("未领取").fetchSemanticsNodes().size)
        // Claiming the first earned stage adds 30 days, so 420 becomes 450 and the stage then
        // reads 已领取.
        compose.onAllNodesWithText("待领取")[0].performClick()
        pump { shown("已领取") }
        assertEquals(450, Store.view(account).get("vipDays").asInt)
        // the invites fell below 50 meanwhile: the server refuses the stage and the screen closes
        account.addProperty("inviteNum", 40)
        compose.onNodeWithText("待领取").performClick()
        pump { shown("邀请人数未达到50人 (code 20014)") }
        // The probe for "nothing" only keeps the compose clock moving; the wait ends once the
        // screen is finishing after the refusal, and vipDays stays at 450.
        pump { shown("nothing") || screen.isFinishing }
        assertEquals(450, Store.view(account).get("vipDays").asInt)
    }

    @Test
    fun shareShowsQrSavesPosterAndCopiesLink() {
        val user = TestKit.signIn("分享者")
        val rewards = launch(InvitationActivity::class.java)
        pump { shown("未领取") }
        // The invite button is scrolled into view before the click; follow then launches the share
        // screen with the intent the rewards screen started.
        compose.onNodeWithText("立即邀请").performScrollTo().performClick()
        val share = follow(rewards, ShareActivity::class.java)
        // The QR drawable is set only once it is generated, so the test waits for it before
        // checking the name and saving the poster.
        pump { share.findViewById<ImageView>(R.id.iv_qr_code)?.drawable != null }
        assertEquals("分享者", share.findViewById<TextView>(R.id.tv_name).text.toString())
        share.findViewById<View>(R.id.save_to_album).performClick()
        waitToast("已保存")

        share.findViewById<View>(R.id.tv_switch).performClick()
        // The link page's views exist only after the switch, so tv_link is polled for; the
        // expected link ends with the signed-in user's invite code.
        pump { share.findViewById<TextView>(R.id.tv_link) != null }
        val link = "http://api.example:8090/server/sys-manage/apk-download-page?inviteCode=${user.inviteCode}"
        assertEquals(link, share.findViewById<TextView>(R.id.tv_link).text.toString())
        share.findViewById<View>(R.id.tv_copy_link).performClick()
        waitToast("复制成功，快去分享吧")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip
        assertNotNull(clip)
        assertEquals(link, clip!!.getItemAt(0).text.toString())
        // A non-empty invite code keeps the link check from passing with an empty query value.
        assertTrue(user.inviteCode!!.isNotEmpty())
    }

    /** Recreated (e.g. rotated) on the link page, the share screen keeps that one page, and the switch goes back to the QR code. */
    @Test
    fun recreatedShareKeepsItsPage() {
        TestKit.signIn()
        val screen = Robolectric.buildActivity(ShareActivity::class.java).setup()
        // The screen is switched to the link page before recreate, so the recreated screen must
        // come back with no QR view.
        screen.get().findViewById<View>(R.id.tv_switch).performClick()
        pump { screen.get().findViewById<TextView>(R.id.tv_link) != null }
        val share = screen.recreate().get()
        assertNull(share.findViewById<ImageView>(R.id.iv_qr_code))
        share.findViewById<View>(R.id.tv_switch).performClick()
        // Switching back must show the QR view and remove the link view, so the pages are swapped,
        // not stacked.
        pump { share.findViewById<ImageView>(R.id.iv_qr_code) != null && share.findViewById<TextView>(R.id.tv_link) == null }
    }
}
