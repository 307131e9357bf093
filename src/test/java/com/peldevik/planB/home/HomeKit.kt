/*
 * Provides setup for home tests: user accounts and plans made directly in the backend store, app
 * sign-in done by setting UserManager's fields, and MainFragment hosted in
 * FragmentContentActivity. It can also find the visible plan page and step the main looper while
 * polling. Tests make accounts and plans, pass one to use, then open home and wait on page. plan
 * returns the same object it puts in PlanRoutes.PLANS, so a test sees the backend's changes to it.
 */
package com.peldevik.planB.home

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import backend.PlanRoutes
import backend.Store
import com.google.gson.JsonObject
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.ui.main.MainFragment
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Home tests' setup: accounts, plans put into the backend, the home tab hosted as the app hosts fragments. */
object HomeKit {
    fun account(name: String): JsonObject {
        TestKit.backend()
        // The number is the prefix plus the last 8 digits of System.nanoTime(): ...12345678 gives
        // "13912345678".
        val a = Store.newUser("139" + System.nanoTime().toString().takeLast(8), "pass1234")
        a.addProperty("userName", name)
        a.addProperty("birth", 631152000000L)
        return a
    }

    /** Signs the app in as the account. */
    fun use(account: JsonObject) {
        // The context is set first, then the user parsed with UserManager's gson from the
        // account's view, then the session token.
        UserManager.context = ApplicationProvider.getApplicationContext()
        UserManager.user = UserManager.gson.fromJson(Store.view(account), User::class.java)
        UserManager.token = Store.session(account)
    }

    /** A plan in the backend (PlanDetail's JSON form); planType 1 card, 2 time; status as the home page reads it. */
    fun plan(planType: String, status: String, manager: JsonObject?, player: JsonObject?, vararg extra: Pair<String, Any>): JsonObject {
        val id = Store.newId()
        val p = JsonObject()
        p.addProperty("planId", id)
        p.addProperty("planCode", "C$id")
        p.addProperty("planShareCode", "S$id")
        p.addProperty("planType", planType)
        // Stored as the backend keeps it: a plan is "1" from its creation and runs once locked.
        p.addProperty("status", if (status == "0") "1" else status)
        p.addProperty("lockStatus", if (status == "1") "1" else "0")
        p.addProperty("planModel", "2")
        p.addProperty("codeType", "1")
        p.addProperty("planUserCode", "1234")
        // Adding the id as milliseconds gives plans made in the same millisecond different
        // createDates when their ids differ; the id must parse as a number.
        p.addProperty("createDate", System.currentTimeMillis() + id.toLong())
        p.addProperty("startDate", System.currentTimeMillis())
        // Without a manager, the player is the creator.
        p.addProperty("createUser", Store.str(manager ?: player, "userId"))
        // Writes the Id, Name and Code fields for each side that is given, e.g. managerId and
        // playerName.
        for ((side, a) in listOf("manager" to manager, "player" to player)) {
            if (a == null) continue
            p.addProperty("${side}Id", Store.str(a, "userId"))
            p.addProperty("${side}Name", Store.str(a, "userName"))
            p.addProperty("${side}Code", Store.str(a, "userCode"))
        }
        // Numbers stay JSON numbers and anything else becomes a string; an extra with a key set
        // above replaces it, so "planModel" to "3" overrides "2".
        for ((k, v) in extra) if (v is Number) p.addProperty(k, v) else p.addProperty(k, v.toString())
        PlanRoutes.PLANS[id] = p
        return p
    }

    /** The home tab (MainFragment) in the app's fragment host, on the given sub-tab (0 joined, 1 managed). */
    fun home(tab: Int = 0): FragmentActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), FragmentContentActivity::class.java)
            .putExtra("activity_title", "首页")
            .putExtra("activity_content_class", MainFragment::class.java.name)
        val activity = Robolectric.buildActivity(FragmentContentActivity::class.java, intent).setup().get()
        // Tab 0 keeps the pager's starting page; any other tab waits for the views and then moves
        // the ViewPager.
        if (tab != 0) {
            settle()
            val main = activity.supportFragmentManager.fragments.first { it is MainFragment }
            main.requireView().findViewById<androidx.viewpager.widget.ViewPager>(com.peldevik.planB.R.id.vp_main).currentItem = tab
        }
        return activity
    }

    /** The plan page on screen. */
    fun page(activity: FragmentActivity): AbsPlanFragment? {
        // Collects every fragment depth-first, including each child fragment manager's fragments.
        fun all(f: List<Fragment>): List<Fragment> = f + f.flatMap { all(it.childFragmentManager.fragments) }
        // The page must be resumed and have a resumed parent whose userVisibleHint is not false; a
        // page with no parent fragment is never returned.
        return all(activity.supportFragmentManager.fragments)
            .filterIsInstance<AbsPlanFragment>().firstOrNull { it.isResumed && it.parentFragment?.isResumed == true && it.parentFragment?.userVisibleHint != false }
    }

    /** Lets time pass on the main looper (animations, delays) while replies come in. */
    fun settle(ms: Long = 300) {
        // A real-time limit: each round moves the looper on by 50 ms and then sleeps 10 ms, so
        // replies from other threads can arrive.
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Polls for up to 10_000 ms by default, moving the main looper on by 50 ms before each check.
     */
    fun waitFor(ms: Long = 10_000, condition: () -> Boolean) = TestKit.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    fun click(page: Fragment, id: Int) {
        // performClick returns false when the view has no click listener, and check then fails
        // with the id.
        check(page.requireView().findViewById<View>(id).performClick()) { "no click on $id" }
    }

    fun text(page: Fragment, id: Int): String =
        page.requireView().findViewById<android.widget.TextView>(id).text.toString()

    /**
     * Throws if the latest dialog is not an AlertDialog; latestDialog returns it without the cast
     * and may give null.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
}
