/*
 * Drives the Bluetooth-lock join flow against the in-process backend. A manager creates a plan,
 * and a second user binds two locks, one of them already tied to another plan of theirs, then
 * opens the manager's plan by its share code. The test checks that the busy lock is listed but
 * refused. It checks that a lock picked in the selection dialog survives re-creating the activity.
 * It checks that confirming writes the last signed-in user's id, the lock address and the lock
 * status onto the plan.
 */
package com.peldevik.planB.planscreens

import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.LockRoutes
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.planscreens.PlanScreensKit.click
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.openByCode
import com.peldevik.planB.planscreens.PlanScreensKit.plan
import com.peldevik.planB.planscreens.PlanScreensKit.str
import com.peldevik.planB.planscreens.PlanScreensKit.toast
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.lock.BluetoothLockCreateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothLockTest {

    @Test
    fun locksThePlanWithAChosenBoundLockAndRefusesABusyOne() {
        val manager = TestKit.signIn("管理者")
        val plan = plan(manager, role = "2", codeType = "3", planType = "1")
        val me = TestKit.signIn("使用者")
        // The last two characters of the user's id tie both addresses to this user, and the AA and
        // BB prefixes keep the two locks distinct from each other.
        val busy = "AA:00:00:00:00:" + me.userId!!.takeLast(2)
        val free = "BB:00:00:00:00:" + me.userId!!.takeLast(2)
        LockRoutes.bind(me.userId, busy, "忙碌的锁", "M3")
        LockRoutes.bind(me.userId, free, "空闲的锁", "M3")
        // A second plan with this user as participant holds the busy lock's address, which is what
        // puts that lock in a plan.
        plan(me, role = "1", codeType = "3").addProperty("bltAddress", busy)

        val detail = openByCode(str(plan, "planShareCode")!!, CardModeDetailActivity::class.java)
        click(detail, R.id.tv_next)
        val screen = Robolectric.buildActivity(BluetoothLockCreateActivity::class.java, next(detail, BluetoothLockCreateActivity::class.java)).setup()
        var create = screen.get()
        var spinner = create.findViewById<Spinner>(R.id.sp_ble_lock)
        // The lock list loads from the server after setup, so the spinner is polled until both
        // bound locks are in it.
        TestKit.waitUntil { (spinner.adapter?.count ?: 0) == 2 }

        // The lock already in a plan is listed but refused
        val names = (0 until 2).map { (spinner.adapter.getItem(it) as com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock).name }
        spinner.setSelection(names.indexOf("忙碌的锁"))
        // getDropDownView renders the row the way the open drop-down shows it, which is where the
        // in-plan suffix appears.
        val row = spinner.adapter.getDropDownView(names.indexOf("忙碌的锁"), null, spinner)
        assertEquals("忙碌的锁（计划中）", row.findViewById<TextView>(R.id.tv_lock_name).text.toString())
        click(create, R.id.tv_next)
        assertEquals("当前设备不可用，请重新选择", toast())
        // No playerId on the plan means the refused lock did not join it.
        assertNull(str(plan, "playerId"))

        // Chosen from the device list dialog, which a rotation re-creates with its locks
        click(create, R.id.tv_select_lock)
        // recreate() rebuilds the activity as a rotation does, so the spinner must be looked up
        // again on the new instance.
        create = screen.recreate().get()
        spinner = create.findViewById(R.id.sp_ble_lock)
        TestKit.waitUntil { (spinner.adapter?.count ?: 0) == 2 }
        val dialog = (create as FragmentActivity).supportFragmentManager.findFragmentByTag("d_lock_select") as DialogFragment
        val list = dialog.dialog!!.findViewById<RecyclerView>(R.id.rv_new_lock)
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // The dialog is expected to list the locks in the spinner's order, so the index found in
        // names picks the free lock.
        list.findViewHolderForAdapterPosition(names.indexOf("空闲的锁"))!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("空闲的锁", (spinner.selectedItem as com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock).name)

        click(create, R.id.tv_next)
        // The plan's fields are read only after MainActivity is started, because next waits for
        // the join reply.
        next(create, MainActivity::class.java)
        assertEquals(me.userId, str(plan, "playerId"))
        assertEquals(free, str(plan, "bltAddress"))
        assertEquals("1", str(plan, "lockStatus"))
    }
}
