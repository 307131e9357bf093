/*
 * Robolectric tests of the home screen's plan pages. Plans are seeded on the backend through
 * HomeKit, an account is chosen with HomeKit.use, and then HomeKit.home opens the home activity;
 * after home(1) the test expects pages under MainTabAdminFragment. Pages are reached through the
 * ViewPager2 inside the joined-plans tab fragment and are checked by their fragment class and
 * their text views.
 */
package com.peldevik.planB.home

import androidx.viewpager2.widget.ViewPager2
import com.peldevik.planB.R
import com.peldevik.planB.ui.main.MainCardHomeFragment
import com.peldevik.planB.ui.main.MainTabAdminFragment
import com.peldevik.planB.ui.main.MainTabParticipatorFragment
import com.peldevik.planB.ui.main.MainTimeHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomePlansTest {

    /** Joined plans come page by page as the user swipes on; managed plans are on the other tab. */
    @Test
    fun joinedAndManagedListsPageThroughThePlans() {
        val manager = HomeKit.account("管理者甲")
        val me = HomeKit.account("我")
        // Eleven card plans plus the time plan on the next line make 12 joined plans. The plan
        // after that swaps the roles, so it belongs to this account's managed list and not its
        // joined list.
        repeat(11) { HomeKit.plan("1", "1", manager, me, "cardRed" to 2, "cardGreen" to 1) }
        HomeKit.plan("2", "1", manager, me, "planInterval" to 3600)
        HomeKit.plan("2", "1", me, manager, "planInterval" to 3600)
        HomeKit.use(me)

        val activity = HomeKit.home()
        // Each call looks the tab up again, so every poll reads the current fragment rather than a
        // kept reference. It searches one level of child fragment managers because the tab sits
        // inside a host fragment.
        val tab = { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MainTabParticipatorFragment>().first() }
        val pager = { tab().requireView().findViewById<ViewPager2>(R.id.pager) }
        // The first batch is awaited as at least 10 items. Moving to position 9 below is what
        // should load the rest and bring the count to 12.
        HomeKit.waitFor { pager().adapter?.itemCount ?: 0 >= 10 }
        // The newest plan (the time plan) comes first.
        HomeKit.waitFor { HomeKit.page(activity) is MainTimeHomeFragment }
        // Jumps without animation to the tenth page, which is a card plan.
        pager().setCurrentItem(9, false)
        HomeKit.waitFor { pager().adapter?.itemCount == 12 }
        HomeKit.waitFor { HomeKit.page(activity) is MainCardHomeFragment }
        // Settling lets any further loading finish, so the count below also shows that nothing was
        // appended beyond 12.
        HomeKit.settle()
        assertEquals(12, pager().adapter?.itemCount)

        // Only the plan this account manages appears on this tab, so its member line names the
        // other account.
        val admin = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(admin)?.parentFragment is MainTabAdminFragment }
        val page = HomeKit.page(admin)!!
        assertTrue(HomeKit.text(page, R.id.tv_plan_name).startsWith("时间计划"))
        assertEquals("使用者：管理者甲", HomeKit.text(page, R.id.tv_plan_member))
    }

    /** A plan that comes without a type shows as a card plan (type 1). */
    @Test
    fun aPlanWithoutATypeShowsAsACardPlan() {
        val me = HomeKit.account("我")
        // The type argument is an empty string, and the page is still expected to be a card
        // fragment.
        HomeKit.plan("", "1", HomeKit.account("管理者乙"), me, "cardRed" to 2, "planInterval" to 3600)
        HomeKit.use(me)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity) is MainCardHomeFragment }
    }
}
