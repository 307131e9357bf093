/*
 * Runs the Bluetooth lock screens end to end with simulated locks and the in-process LockRoutes
 * backend. The tests cover listing bound locks, binding one found by a scan, binds that fail,
 * scans that find nothing, a refused Bluetooth request, rotation, and managing a bound lock. Each
 * test signs in and calls LocksKit.phoneReady before opening a screen. Scans, connections and
 * server replies arrive through posted work, so the tests poll with TestKit.waitUntil while settle
 * advances the main looper. tearDown clears locks, scans, the connection and the command
 * listeners, so nothing carries over to the next test.
 */
package com.peldevik.planB.locks

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import backend.LockRoutes
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.locks.LocksKit.rows
import com.peldevik.planB.locks.LocksKit.settle
import com.peldevik.planB.ui.profile.bluetooth.lock.BLUETOOTH_LOCK_TYPE_M3
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.ui.profile.bluetooth.lock.LockBatteryView
import com.peldevik.planB.ui.profile.bluetooth.lock.LockListActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import simlock.SimLock

@RunWith(RobolectricTestRunner::class)
class LockJobsTest {
    /**
     * JUnit runs this after every test, including one that failed, so a leftover scan or
     * connection cannot feed the next test's screens.
     */
    @After
    fun tearDown() = LocksKit.clear()

    /**
     * The list loads from the backend after setup. Each poll therefore settles the looper and
     * succeeds only when the adapter is set and exactly rowsExpected rows are laid out. Returning
     * the activity with the list lets tests click rows and then read what the activity started.
     */
    private fun openList(rowsExpected: Int): Pair<LockListActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(LockListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_lock_list)
        TestKit.waitUntil { settle(); list.adapter != null && list.childCount == rowsExpected }
        return activity to list
    }

    /**
     * The add-lock menu item shows a dialog fragment tagged "d_lock_list". Its scan results land
     * in rv_new_lock, which tests poll for rows.
     */
    private fun newLockDialog(activity: LockListActivity): RecyclerView {
        shadowOf(activity).clickMenuItem(R.id.menu_add_new_lock)
        settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("d_lock_list") as DialogFragment
        return dialog.requireDialog().findViewById(R.id.rv_new_lock)
    }

    /**
     * One lock is bound and idle, and the other is named by a running plan. That second lock shows
     * a plan status in the list and cannot be opened.
     */
    @Test
    fun myDevicesListsTheLocksAndRefusesOneInAPlan() {
        val user = TestKit.signIn()
        LocksKit.phoneReady()
        LockRoutes.bind(user.userId, "C0:11:22:33:44:01", "书房", BLUETOOTH_LOCK_TYPE_M3)
        LockRoutes.bind(user.userId, "C0:11:22:33:44:02", "卧室", BLUETOOTH_LOCK_TYPE_M3)
        LocksKit.planWith("C0:11:22:33:44:02", user.userId!!)
        val (activity, list) = openList(2)
        assertEquals(mapOf("书房" to "空闲", "卧室" to "计划中"), rows(list))

        LocksKit.row(list, "卧室").performClick()
        assertEquals("该设备正在计划中，如需解绑请先结束计划", ShadowToast.getTextOfLatestToast())
        // The refused row starts no activity, so only the toast tells the user why.
        assertNull(shadowOf(activity).nextStartedActivity)

        LocksKit.row(list, "书房").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(LockManagerActivity::class.java.name, opened.component!!.className)
        // The lock is handed to LockManagerActivity as a parcelable "lock" extra carrying its MAC.
        assertEquals("C0:11:22:33:44:01", opened.getParcelableExtra<BluetoothLock>("lock")!!.mac)
    }

    @Test
    fun bindsANewLockFoundByTheScan() {
        val user = TestKit.signIn()
        LocksKit.phoneReady()
        val lock = LocksKit.place("M3-7F01", "C0:11:22:33:44:55")
        val (activity, list) = openList(0)

        val found = newLockDialog(activity)
        // The scan runs asynchronously, so the dialog has no rows until the placed lock is found.
        TestKit.waitUntil { settle(); found.childCount == 1 }
        assertEquals(mapOf("M3-7F01" to "C0:11:22:33:44:55"), rows(found, R.id.tv_lock_mac))
        found.getChildAt(0).performClick()

        // Picking the row binds the lock on the server. The test waits for the success toast
        // before reading BOUND.
        TestKit.waitUntil { settle(); ShadowToast.getTextOfLatestToast() == "绑定成功" }
        val bound = LockRoutes.BOUND[lock.mac]!!
        assertEquals(user.userId, bound.get("userId").asString)
        assertEquals(BLUETOOTH_LOCK_TYPE_M3, bound.get("bltType").asString)
        // After binding, the list reloads and shows the new lock as idle, under the name the scan
        // reported.
        TestKit.waitUntil { settle(); rows(list) == mapOf("M3-7F01" to "空闲") }
    }

    @Test
    fun aLockTheServerDoesNotKnowIsNotBound() {
        TestKit.signIn()
        LocksKit.phoneReady()
        // SimLock.place is called directly, bypassing LocksKit.place, so LockRoutes.manufacture
        // never registers this MAC. The backend therefore has no device record for it.
        val stray = SimLock.place("M3-STRAY", "C0:11:22:33:44:99", "00".repeat(16), "313233343536", 50)
        val (activity, _) = openList(0)
        val found = newLockDialog(activity)
        TestKit.waitUntil { settle(); found.childCount == 1 }
        found.getChildAt(0).performClick()
        // The bind fails with two toasts: a generic one, which is the latest, and the server's
        // error with its code, which showedToast still finds.
        TestKit.waitUntil { settle(); ShadowToast.getTextOfLatestToast() == "设备出现问题，请联系客服" }
        assertTrue(ShadowToast.showedToast("设备不存在 (code 20040)"))
        assertFalse(LockRoutes.BOUND.containsKey(stray.mac))
    }

    @Test
    fun aScanThatFindsNothingEndsWithoutBinding() {
        TestKit.signIn()
        LocksKit.phoneReady()
        val (activity, _) = openList(0)

        // Nothing in range: the scan runs out and the dialog stays open with an empty list.
        val empty = newLockDialog(activity)
        // Eleven seconds of looper time carry the scan past its end without anything found.
        settle(11_000)
        assertEquals(0, empty.childCount)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Cancel closes the empty dialog, so the next newLockDialog call opens a fresh one with a
        // new scan.
        empty.rootView.findViewById<TextView>(R.id.tv_cancel).performClick()
        settle()

        // The lock is listed, then out of range when picked: the second scan ends and nothing is bound.
        val lock = LocksKit.place("M3-GONE", "C0:11:22:33:44:66")
        val found = newLockDialog(activity)
        TestKit.waitUntil { settle(); found.childCount == 1 }
        // The lock is taken out of range after it was listed but before it is picked, so the
        // connect step cannot reach it.
        lock.remove()
        found.getChildAt(0).performClick()
        settle()
        // Picking a row shows a progress dialog while the app scans for that lock. The dialog is
        // dismissed once that scan runs out 11 s later.
        val scanning = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(scanning.isShowing)
        settle(11_000)
        assertFalse(scanning.isShowing)
        assertFalse(LockRoutes.BOUND.containsKey(lock.mac))

        // Bluetooth switched off before the lock is picked: the scan cannot start and its dialog closes.
        LocksKit.place("M3-OFF", "C0:11:22:33:44:67")
        val again = newLockDialog(activity)
        TestKit.waitUntil { settle(); again.childCount == 1 }
        // Bluetooth goes off while the dialog still lists the lock, so the pick cannot start its
        // scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        again.getChildAt(0).performClick()
        settle()
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
    }

    @Test
    fun aRotatedListStaysSingleAndARefusedBluetoothIsNotAskedAgain() {
        TestKit.signIn()
        LocksKit.phoneReady()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val screen = Robolectric.buildActivity(LockListActivity::class.java).setup()
        val ask = shadowOf(screen.get()).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
        // Pausing, delivering the result and resuming follows the order of a return from the
        // system dialog. The cancel is therefore seen before the screen resumes, and the screen
        // must not ask again.
        screen.pause()
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_CANCELED, null)
        screen.resume()
        assertEquals("蓝牙未启动", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen.get()).nextStartedActivity)

        // After recreate the fragment manager restores its fragments. Exactly one LockListFragment
        // must be left, so the screen does not add a second one on top.
        screen.recreate()
        assertEquals(1, screen.get().supportFragmentManager.fragments.count { it is LockListActivity.LockListFragment })
    }

    @Test
    fun managesABoundLock() {
        val user = TestKit.signIn()
        LocksKit.phoneReady()
        val lock = LocksKit.place("M3-HOME", "C0:11:22:33:44:77", battery = 64)
        LockRoutes.bind(user.userId, lock.mac, lock.name, BLUETOOTH_LOCK_TYPE_M3)
        val (activity, list) = openList(1)
        list.getChildAt(0).performClick()
        // The intent the row started is reused to build the manager screen, so it receives the
        // same "lock" extra.
        val manager = Robolectric.buildActivity(LockManagerActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        val status = manager.findViewById<TextView>(R.id.tv_lock_status)
        // The manager connects on its own after setup; the status text shows when the link is up.
        TestKit.waitUntil { settle(); status.text == "已连接" }

        // Token after 0.3 s, battery from 1 s on, keypad password at 1.5 s.
        settle(2_500)
        assertEquals("电量：64%", manager.findViewById<TextView>(R.id.tv_lock_battery).text)
        val battery = manager.findViewById<LockBatteryView>(R.id.lock_battery)
        // batteryLevel is the reported percent as a fraction: 64 becomes 0.64.
        assertEquals(0.64f, battery.batteryLevel, 0.001f)
        // The fill spans 64% of the inner width, from its left edge to 23 px short of the view's right.
        val fill = shadowOf(Canvas().also { battery.draw(it) }).lastDrawnRoundRect
        // With fill.left L and view width W, the inner width is W − 23 − L, and the fill's width
        // divided by it must be 0.64.
        assertEquals(0.64f, (fill.right - fill.left) / (battery.width - 23f - fill.left), 0.001f)
        // The keypad password is the lock's own password, not one shared by every lock.
        val password = LockRoutes.DEVICES[lock.mac]!!.get("password").asString
        // Every two hex digits of the server's password become one character, and the lock's
        // keypad password must equal that string.
        assertEquals(password.chunked(2).map { it.toInt(16).toChar() }.joinToString(""), lock.keypadPassword())

        manager.findViewById<TextView>(R.id.tv_lock_unlock).performClick()
        settle()
        // A single tap on unlock reaches the simulated lock exactly once.
        assertEquals(1, lock.unlocks())

        // A blank name is refused by the server and the screen keeps the old one.
        manager.findViewById<TextView>(R.id.tv_lock_rename).performClick()
        settle()
        (manager.supportFragmentManager.findFragmentByTag("d_lock_name") as DialogFragment).requireDialog()
            .findViewById<TextView>(R.id.tv_ok).performClick()
        // The name dialog is confirmed with its field untouched. The server's refusal comes back
        // as a toast with its code.
        TestKit.waitUntil { settle(); ShadowToast.getTextOfLatestToast() == "bltName不能为空 (code 20001)" }
        assertEquals("M3-HOME", manager.findViewById<TextView>(R.id.tv_lock_name).text)

        manager.findViewById<TextView>(R.id.tv_lock_rename).performClick()
        settle()
        val rename = (manager.supportFragmentManager.findFragmentByTag("d_lock_name") as DialogFragment).requireDialog()
        rename.findViewById<EditText>(R.id.et_lock_name).setText("大门")
        rename.findViewById<TextView>(R.id.tv_ok).performClick()
        TestKit.waitUntil { settle(); ShadowToast.getTextOfLatestToast() == "修改成功" }
        assertEquals("大门", manager.findViewById<TextView>(R.id.tv_lock_name).text)
        // The rename reaches both the screen and the backend's bound record.
        assertEquals("大门", LockRoutes.BOUND[lock.mac]!!.get("bltName").asString)

        manager.findViewById<TextView>(R.id.tv_lock_unbind).performClick()
        // Unbinding finishes the manager with RESULT_OK and removes the lock from BOUND.
        TestKit.waitUntil { settle(); manager.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(manager).resultCode)
        assertFalse(LockRoutes.BOUND.containsKey(lock.mac))
    }
}
