/*
 * Drives plan sharing end to end on Robolectric against the in-process backend. A remote time plan
 * is finished on its review screen, which creates the plan and starts the share screen with the
 * new plan's share code as an extra. The first test follows that intent into the share screen,
 * checks the QR image and the header texts, switches to the plain code and copies it. The second
 * test checks that a recreated share screen keeps the code view it was showing. Both call
 * TestKit.signIn first, because the created plan's owner and the shown nickname come from the
 * signed-in user.
 */
package com.peldevik.planB.planscreens

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.planscreens.PlanScreensKit.app
import com.peldevik.planB.planscreens.PlanScreensKit.click
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.text
import com.peldevik.planB.planscreens.PlanScreensKit.toast
import com.peldevik.planB.ui.plan.share.SharePlanNumberActivity
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import backend.PlanRoutes
import backend.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharePlanTest {

    @Test
    fun aCreatedRemotePlanSharesItsCodeAsQrAndAsText() {
        val me = TestKit.signIn("分享人")
        // Both interval bounds are 3600, and the creator is the signed-in user; with create_type
        // remote, finishing the review must leave a backend plan whose share code matches the one
        // passed on.
        val request = TimeCreateRequest(
            planIntervalMin = 3600, planIntervalMax = 3600, createUser = me.userId, createUserRole = "1",
            planModel = "2", codeType = "1", unlockRole = "1"
        )
        val review = launch<TimeModeDetailActivity>(
            Intent(app, TimeModeDetailActivity::class.java).putExtra("extra_plan", request)
                .putExtra("create_type", "remote").putExtra("extra_from", 11)
        )
        assertEquals("完成", text(review, R.id.tv_next))
        click(review, R.id.tv_next)
        val shareIntent = next(review, SharePlanNumberActivity::class.java)
        val code = shareIntent.getStringExtra("extra_card_create_share_code")!!
        // single fails unless exactly one stored plan carries the code handed to the share screen,
        // so a missing or duplicated create fails the test here.
        val created = PlanRoutes.PLANS.values.single { Store.str(it, "planShareCode") == code }
        assertEquals(me.userId, Store.str(created, "createUser"))

        val share = launch<SharePlanNumberActivity>(shareIntent)
        // The QR image is set after the screen starts, so the test waits for a drawable before
        // reading its bitmap.
        TestKit.waitUntil { share.findViewById<ImageView>(R.id.iv_qr).drawable != null }
        val qr = share.findViewById<ImageView>(R.id.iv_qr)
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        assertTrue(qr.width > 0)
        // The QR is encoded at the view's measured width (its modules are not painted by Robolectric's canvas)
        assertEquals(qr.width, bitmap.width)
        assertEquals("分享人", text(share, R.id.tv_nick_name))
        assertEquals("密码锁-时间计划", text(share, R.id.tv_plan_desc))

        // After the switch, the label offers to go back to the QR and the text shows the created
        // code; copying then puts that code on the clipboard, shows a toast and finishes the
        // screen.
        click(share, R.id.tv_switch)
        assertEquals("切换二维码", text(share, R.id.tv_switch))
        assertEquals(code, text(share, R.id.tv_share_code))
        click(share, R.id.tv_copy_number)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip
        assertNotNull(clip)
        assertEquals(code, clip!!.getItemAt(0).text.toString())
        assertEquals("复制成功，快去分享吧", toast())
        assertTrue(share.isFinishing)
    }

    /** Re-created (as on rotation) on the plain code, the screen keeps that one view and its switch goes back. */
    @Test
    fun aRecreatedShareScreenKeepsTheViewItShowed() {
        TestKit.signIn("分享人")
        // The screen is built directly with only the share code S42, so no plan creation is
        // involved; setup brings it to resumed.
        val controller = Robolectric.buildActivity(SharePlanNumberActivity::class.java,
            Intent(app, SharePlanNumberActivity::class.java).putExtra("extra_card_create_share_code", "S42")).setup()
        click(controller.get(), R.id.tv_switch)
        // recreate runs the destroy-and-create path that a rotation takes; idling the main looper
        // lets posted view work finish before the checks.
        controller.recreate()
        val share = controller.get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // One child in the container means the restored code view replaced the QR rather than
        // being added beside it; after switching back, the count must still be one.
        assertEquals(1, share.findViewById<ViewGroup>(R.id.ll_share_number).childCount)
        assertEquals("S42", text(share, R.id.tv_share_code))
        assertEquals("切换二维码", text(share, R.id.tv_switch))
        click(share, R.id.tv_switch)
        assertEquals("切换计划码", text(share, R.id.tv_switch))
        assertEquals(1, share.findViewById<ViewGroup>(R.id.ll_share_number).childCount)
    }
}
