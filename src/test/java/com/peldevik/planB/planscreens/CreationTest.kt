/*
 * Checks the creation screen for each create_type, self, remote and random, by launching
 * CreationActivity and reading both its views and the Intent it starts when a mode card is tapped.
 * The Compose rule is empty because the activity is launched by hand. It is there only so the
 * Compose-drawn join button can be found and clicked. One user with one bound Bluetooth lock
 * serves all three cases, so the random case has a single lock to choose.
 */
package com.peldevik.planB.planscreens

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.DialogFragment
import backend.LockRoutes
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.plan.CardPlanCreateActivity
import com.peldevik.planB.plan.TimePlanCreateActivity
import com.peldevik.planB.planscreens.PlanScreensKit.app
import com.peldevik.planB.planscreens.PlanScreensKit.click
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.text
import com.peldevik.planB.planscreens.PlanScreensKit.toast
import com.peldevik.planB.ui.creation.CreationActivity
import com.peldevik.planB.ui.creation.CreationFragment
import com.peldevik.planB.ui.join.ScanJoinFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Launches the activity with the given create_type and returns it together with the fragment
     * hosted in fcv_creation; the cast fails if that container holds any other fragment.
     */
    private fun creation(type: String): Pair<CreationActivity, CreationFragment> {
        val activity = launch<CreationActivity>(Intent(app, CreationActivity::class.java).putExtra("create_type", type))
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fcv_creation) as CreationFragment
    }

    @Test
    fun eachKindReachesItsFormWithTheChosenLockAndRole() {
        val me = TestKit.signIn("创建者")
        // The random case expects exactly this address back as the ble_lock extra.
        val mac = "CC:00:00:00:00:" + me.userId!!.takeLast(2)
        LockRoutes.bind(me.userId, mac, "我的锁", "M3")

        // 自锁: password/picture lock, the creator uses it; no role or lock rows
        val (self, _) = creation("self")
        assertEquals(View.GONE, self.findViewById<View>(R.id.ll_remote).visibility)
        assertEquals(View.GONE, self.findViewById<View>(R.id.ll_ble_choose).visibility)
        click(self, R.id.cv_time_mode)
        val selfForm = next(self, TimePlanCreateActivity::class.java)
        assertEquals("self", selfForm.getStringExtra("create_type"))
        assertEquals(2, selfForm.getIntExtra("lock_type", 0))
        assertEquals("1", selfForm.getStringExtra("lock_use"))

        // 远程锁: Bluetooth lock managed by the creator needs no lock of their own; "加入计划" opens the join screen
        val (remote, remoteFragment) = creation("remote")
        // bluetoothLocks fills from the server after launch, so the test waits for it before
        // touching the lock-dependent views.
        TestKit.waitUntil { remoteFragment.bluetoothLocks.isNotEmpty() }
        compose.onNodeWithText("加入计划").performClick()
        assertEquals(ScanJoinFragment::class.java.name,
            next(remote, FragmentContentActivity::class.java).getStringExtra("activity_content_class"))
        // Choosing the Bluetooth lock type and then the administrator role leaves no lock name,
        // shown as the dash, and the form Intent then carries no ble_lock extra.
        click(remote, R.id.ll_lock_ble)
        click(remote, R.id.tv_administrator)
        assertEquals("——", text(remote, R.id.tv_ble_name))
        click(remote, R.id.cv_card_mode)
        val remoteForm = next(remote, CardPlanCreateActivity::class.java)
        assertEquals(3, remoteForm.getIntExtra("lock_type", 0))
        assertEquals("2", remoteForm.getStringExtra("lock_use"))
        assertNull(remoteForm.getStringExtra("ble_lock"))

        // 漂流锁: always a Bluetooth lock; the user must choose one of theirs first
        val (random, randomFragment) = creation("random")
        assertEquals(View.GONE, random.findViewById<View>(R.id.ll_lock_type).visibility)
        TestKit.waitUntil { randomFragment.bluetoothLocks.isNotEmpty() }
        click(random, R.id.cv_time_mode)
        // With no lock chosen, tapping the mode card only toasts, which is why the same card is
        // tapped again once a lock is picked.
        assertEquals("必须先选择蓝牙锁", toast())
        click(random, R.id.ll_ble_choose)
        // The bottom selector belongs to the fragment, not the activity, so it is found through
        // childFragmentManager by its tag.
        val selector = randomFragment.childFragmentManager.findFragmentByTag("d_bottom_selector") as DialogFragment
        // With only one bound lock, confirming the selector as it opens is expected to pick 我的锁,
        // which the wait below checks.
        selector.dialog!!.findViewById<TextView>(R.id.tv_ok).performClick()
        TestKit.waitUntil { text(random, R.id.tv_ble_name) == "我的锁" }
        click(random, R.id.cv_time_mode)
        val randomForm = next(random, TimePlanCreateActivity::class.java)
        assertEquals("random", randomForm.getStringExtra("create_type"))
        assertEquals(3, randomForm.getIntExtra("lock_type", 0))
        assertEquals("1", randomForm.getStringExtra("lock_use"))
        assertEquals(mac, randomForm.getStringExtra("ble_lock"))
    }
}
