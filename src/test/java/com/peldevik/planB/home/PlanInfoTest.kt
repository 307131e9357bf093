/*
 * Robolectric tests of the plan detail panel: the overview texts, force unlock requests and a late
 * reply to one, the change log, and viewing and saving a picture password. As in the other home
 * tests, a plan record is seeded and an account chosen before the home activity opens. Assertions
 * read both view texts and fields that the backend writes onto the record. One test builds the
 * activity itself so it can destroy it while a request is in flight. Another registers image bytes
 * in PlanLockRoutes.IMAGES so the backend can serve them.
 */
package com.peldevik.planB.home

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.PlanLockRoutes
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.more.ChangeRecordActivity
import com.peldevik.planB.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PlanInfoTest {
    private val manager = HomeKit.account("管理者")
    private val player = HomeKit.account("使用者")

    /** The overview shows the plan; the manager's last login is for VIP users; the user asks for a force unlock. */
    @Test
    fun overviewAndForceUnlock() {
        // An interval of 7200 s shows as 00 days 02 hours 00 minutes. The last login is set 4 days
        // back, which is 4 × 24 × 3600 × 1000 = 345,600,000 ms.
        val plan = HomeKit.plan("2", "1", manager, player, "codeType" to "3", "planInterval" to 7200, "planIntervalMin" to 7200,
            "planIntervalMax" to 7200, "managerLastLoginDate" to System.currentTimeMillis() - 4L * 24 * 3600 * 1000)
        HomeKit.use(player)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!
        HomeKit.click(page, R.id.tv_plan_info)
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_plan_type) == "类型：蓝牙锁-远程锁-时间计划" }
        assertEquals("初始时间：00天02小时00分", HomeKit.text(page, R.id.tv_date_time))
        assertEquals("使用者：使用者（${plan.get("playerCode").asString}）", HomeKit.text(page, R.id.tv_participator))
        assertEquals("开通会员可查看", HomeKit.text(page, R.id.tv_last_login_time))

        val force = page.requireView().findViewById<TextView>(R.id.tv_force_unlock)
        assertEquals(View.VISIBLE, force.visibility)
        force.performClick()
        // The confirm dialog's positive button sends the request, after which forceUnlockFlag "1"
        // is expected on the record.
        HomeKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HomeKit.waitFor { plan.has("forceUnlockFlag") }
        assertEquals("1", plan.get("forceUnlockFlag").asString)
    }

    /** The user asks again for a force unlock and leaves before the refusal comes: the late reply shows nothing. */
    @Test
    fun forceUnlockReplyAfterLeaving() {
        // forceUnlockFlag is already "1", so the click below is a repeat request.
        HomeKit.plan("2", "1", manager, player, "codeType" to "3", "planInterval" to 7200, "planIntervalMin" to 7200,
            "planIntervalMax" to 7200, "forceUnlockFlag" to "1")
        HomeKit.use(player)
        // The activity is built here rather than through HomeKit.home, so the test holds its
        // controller and can run pause, stop and destroy later.
        val home = Robolectric.buildActivity(FragmentContentActivity::class.java, Intent(ApplicationProvider.getApplicationContext(),
            FragmentContentActivity::class.java).putExtra("activity_content_class", MainFragment::class.java.name)).setup()
        HomeKit.waitFor { HomeKit.page(home.get()) != null }
        val page = HomeKit.page(home.get())!!
        HomeKit.click(page, R.id.tv_plan_info)
        val force = page.requireView().findViewById<TextView>(R.id.tv_force_unlock)
        HomeKit.waitFor { force.visibility == View.VISIBLE }
        force.performClick()
        HomeKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the confirm up to the request only: the reply comes after the screen is gone
        while (ShadowDialog.getLatestDialog() !is ProgressDialog) shadowOf(Looper.getMainLooper()).runOneTask()
        home.pause().stop().destroy()
        // The 1000 ms settle gives the reply time to be delivered and handled before the toast
        // check.
        HomeKit.settle(1000)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /** The change log lists what was done to the plan, newest first. */
    @Test
    fun changeLog() {
        // pumpNum 1 gives the single draw shown as 抽卡(1). Only cardRed is set, which matches the
        // red result asserted below.
        HomeKit.plan("1", "1", manager, player, "cardRed" to 5, "pumpNum" to 1, "planInterval" to 3600)
        HomeKit.use(player)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity)?.view?.findViewById<TextView>(R.id.tv_pick_card)?.text == "抽卡(1)" }
        val page = HomeKit.page(activity)!!
        HomeKit.click(page, R.id.tv_pick_card)
        // The card pickup dialog appearing shows that the draw happened, so a record exists before
        // the log is opened.
        HomeKit.waitFor { page.childFragmentManager.findFragmentByTag("d_card_pickup") != null }

        HomeKit.click(page, R.id.tv_plan_record)
        // The intent that the click started is not launched by Robolectric, so it is passed to a
        // real ChangeRecordActivity here.
        val log = Robolectric.buildActivity(ChangeRecordActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = log.findViewById<RecyclerView>(R.id.recyclerView)
        // The wait needs both adapter items and laid-out children, because getChildAt(0) reads a
        // bound row view.
        HomeKit.waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        // The log is newest first, so row 0 is the draw.
        val row = list.getChildAt(0)
        assertEquals("抽卡：", row.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals("使用者抽到了红卡：继续锁定", row.findViewById<TextView>(R.id.tv_record_content).text.toString())
    }

    /** An ended picture-locked plan shows its picture, which the user saves. */
    @Test
    fun picturePasswordView() {
        // The bytes are keyed by the planCode that the plan below carries, so the backend can
        // return them when the picture is requested.
        PlanLockRoutes.IMAGES["PB900"] = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGN4amkKRwzEcQAyMhUxCReApQAAAABJRU5ErkJggg==")
        // An ended plan (status "2") with codeType "2" is expected to offer viewing the password
        // on its action button.
        HomeKit.plan("2", "2", manager, player, "codeType" to "2", "planCode" to "PB900")
        HomeKit.use(player)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!
        assertEquals("查看密码", HomeKit.text(page, R.id.btn_action))
        HomeKit.click(page, R.id.btn_action)
        HomeKit.waitFor { (page.childFragmentManager.findFragmentByTag("d_picture_show") as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (page.childFragmentManager.findFragmentByTag("d_picture_show") as DialogFragment).dialog!!
        // The save button is awaited as enabled before the image drawable is checked.
        HomeKit.waitFor { dialog.findViewById<View>(R.id.save_to_album).isEnabled }
        assertTrue(dialog.findViewById<ImageView>(R.id.iv_picture).drawable != null)
        dialog.findViewById<View>(R.id.save_to_album).performClick()
        HomeKit.waitFor { ShadowToast.getTextOfLatestToast() == "已保存" }
    }
}
