/*
 * Robolectric tests of plan actions on the home pages: the manager unlocks, deletes and exposes
 * plans, and the user locks, relocks and opens a chat. Each test seeds a plan with HomeKit.plan
 * and keeps the returned JsonObject, which the backend updates. After each action the test reads
 * that record again to see what the server received, then waits for the page text to follow. The
 * pick helper drives the bottom sheet menu behind the more button.
 */
package com.peldevik.planB.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.peldevik.planB.R
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanActionsTest {
    /**
     * JUnit builds one instance per test method, so each test gets fresh accounts.
     */
    private val manager = HomeKit.account("管理者")
    private val player = HomeKit.account("使用者")

    /**
     * Waits for the bottom sheet to be showing before clicking in it. The sheet is added through
     * the fragment manager and only exists once the main looper has run, so findViewById on it
     * earlier would return null.
     */
    private fun pick(page: AbsPlanFragment, id: Int) {
        HomeKit.click(page, R.id.tv_plan_more)
        HomeKit.waitFor { (page.childFragmentManager.findFragmentByTag("d_bottom_plan") as? DialogFragment)?.dialog?.isShowing == true }
        (page.childFragmentManager.findFragmentByTag("d_bottom_plan") as DialogFragment).dialog!!.findViewById<View>(id).performClick()
    }

    /** The manager unlocks for now, unlocks for good, then deletes the plan from the list. */
    @Test
    fun managerUnlocksAndDeletes() {
        // The backend updates this same record, which is how the test later reads status and
        // managerDeleted.
        val plan = HomeKit.plan("2", "1", manager, player, "planInterval" to 7200, "temporaryUnlock" to "1", "unlockTime" to 600)
        HomeKit.use(manager)
        val activity = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!

        // After a temporary unlock the record is expected to hold status 7, and the plan name
        // gains a suffix.
        pick(page, R.id.tv_plan_pre_unlock)
        HomeKit.waitFor { plan.get("status").asString == "7" }
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_plan_name) == "时间计划（临时解锁中）" }

        // A permanent unlock goes through a confirm dialog and needs its positive button. The
        // status is then expected to be 3.
        HomeKit.click(page, R.id.tv_plan_unlock)
        HomeKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HomeKit.waitFor { plan.get("status").asString == "3" }
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_plan_name) == "时间计划（管理者开锁）" }

        // The pager is read before the delete, because once the page leaves the pager,
        // requireParentFragment would throw.
        val pager = page.requireParentFragment().requireView().findViewById<ViewPager2>(R.id.pager)
        pick(page, R.id.tv_plan_delete)
        // A delete by the manager is expected to mark the record with managerDeleted and to empty
        // the managed list.
        HomeKit.waitFor { plan.has("managerDeleted") }
        HomeKit.waitFor { pager.adapter?.itemCount == 0 }
    }

    /** The manager of a drift plan exposes it, once. */
    @Test
    fun exposeDriftPlan() {
        // The plan has status 0, no player and planModel 3.
        val plan = HomeKit.plan("2", "0", manager, null, "planModel" to "3", "planInterval" to 7200)
        HomeKit.use(manager)
        val activity = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!
        assertEquals("曝光", HomeKit.text(page, R.id.btn_action))
        // After one click the button text changes and the button is disabled, and exposureFlag on
        // the record shows that the server received the request.
        HomeKit.click(page, R.id.btn_action)
        HomeKit.waitFor { HomeKit.text(page, R.id.btn_action) == "已曝光" }
        assertEquals("1", plan.get("exposureFlag").asString)
        assertFalse(page.requireView().findViewById<View>(R.id.btn_action).isEnabled)
    }

    /** The user locks a plan with a picture, opens it for now, locks it again and chats with the manager. */
    @Test
    fun userLocksRelocksAndChats() {
        // With codeType 2, locking goes through PictureTakeActivity instead of finishing at once.
        val plan = HomeKit.plan("2", "0", manager, player, "codeType" to "2", "planInterval" to 7200, "temporaryUnlock" to "2")
        HomeKit.use(player)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!
        assertEquals("上锁", HomeKit.text(page, R.id.btn_action))
        HomeKit.click(page, R.id.btn_action)
        // Robolectric records the intent started for a result instead of launching it.
        // receiveResult then returns the plan id and code PB1, as the picture screen would, and
        // the code is expected to be written to the record.
        val take = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PictureTakeActivity::class.java.name, take.intent.component!!.className)
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK,
            Intent().putExtra("plan_id", plan.get("planId").asString).putExtra("plan_code", "PB1"))
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_plan_name) == "时间计划（进行中）" }
        assertEquals("PB1", plan.get("planCode").asString)

        // The temporary unlock is expected to show tv_lock_again. Clicking it starts the picture
        // screen again with lock_again set to true.
        pick(page, R.id.tv_plan_pre_unlock)
        HomeKit.waitFor { page.requireView().findViewById<View>(R.id.tv_lock_again)?.visibility == View.VISIBLE }
        HomeKit.click(page, R.id.tv_lock_again)
        val retake = shadowOf(activity).nextStartedActivityForResult
        assertEquals(true, retake.intent.getBooleanExtra("lock_again", false))
        shadowOf(activity).receiveResult(retake.intent, Activity.RESULT_OK,
            Intent().putExtra("plan_id", plan.get("planId").asString).putExtra("plan_code", "PB2"))
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_plan_name) == "时间计划（进行中）" }
        assertEquals("PB2", plan.get("planCode").asString)

        HomeKit.click(page, R.id.tv_plan_chat)
        // nextStartedActivity removes each intent it returns, so the sequence drains the queue
        // until it returns null. The elvis operator keeps a match found on an earlier poll.
        var chat: Intent? = null
        HomeKit.waitFor {
            chat = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == ChartActivity::class.java.name } ?: chat
            chat != null
        }
        // The chat is opened with the manager's id as the conversation id.
        assertEquals(plan.get("managerId").asString, chat!!.getStringExtra("conversation_id"))
    }
}
