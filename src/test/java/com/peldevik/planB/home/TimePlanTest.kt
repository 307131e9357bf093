/*
 * A Robolectric test of the time plan count-down as seen by the user and as changed by the
 * manager. One plan is seeded, and HomeKit.use switches the signed-in account between the two
 * sides. Each switch opens a fresh home activity, so the page reloads from the backend record.
 * Checks match only the hour prefix, which leaves room for the clock to move while the looper
 * runs.
 */
package com.peldevik.planB.home

import android.view.View
import com.peldevik.planB.R
import com.peldevik.planB.ui.main.MainTimeHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimePlanTest {

    /** The count-down runs on the user's page; the manager adds an hour, then hides it. */
    @Test
    fun countDownShownAndChangedByManager() {
        val manager = HomeKit.account("管理者")
        val player = HomeKit.account("使用者")
        // 5400 s is 1 h 30 min, so the count-down starts with 01:.
        HomeKit.plan("2", "1", manager, player, "planInterval" to 5400, "changeCountDown" to "0", "hideCountDown" to "0", "showType" to "1")

        HomeKit.use(player)
        val mine = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(mine) is MainTimeHomeFragment }
        val page = HomeKit.page(mine)!!
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_time_plan_datetime).startsWith("01:") }

        HomeKit.use(manager)
        val managed = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(managed)?.view?.findViewById<View>(R.id.tv_action_change_time) != null }
        val admin = HomeKit.page(managed)!!
        HomeKit.click(admin, R.id.tv_action_change_time)
        // The first list item is expected to add an hour: 5400 + 3600 = 9000 s, which is 02:30:00
        // less the elapsed time, so the text starts with 02:.
        HomeKit.dialog().listView.performItemClick(null, 0, 0)
        HomeKit.waitFor { HomeKit.text(admin, R.id.tv_time_plan_datetime).startsWith("02:") }
        HomeKit.click(admin, R.id.tv_action_hide)
        // Settling lets the hide request finish before the account is switched.
        HomeKit.settle()

        // Hidden now: the user sees stars until looking the time up (always allowed by this plan).
        HomeKit.use(player)
        val again = HomeKit.home()
        // A new activity is awaited so the page reads the hidden flag from the backend.
        HomeKit.waitFor { HomeKit.page(again)?.let { HomeKit.text(it, R.id.tv_time_plan_datetime) } == "**:**:**" }
        val hidden = HomeKit.page(again)!!
        assertEquals("查看时间", HomeKit.text(hidden, R.id.btn_action))
        HomeKit.click(hidden, R.id.btn_action)
        HomeKit.waitFor { HomeKit.text(hidden, R.id.tv_time_plan_datetime).startsWith("02:") }
        assertTrue(HomeKit.text(hidden, R.id.tv_plan_name).startsWith("时间计划"))
    }
}
