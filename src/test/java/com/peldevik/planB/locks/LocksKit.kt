package com.peldevik.planB.locks

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.LockRoutes
import backend.PlanRoutes
import backend.Store
import com.clj.fastble.BleManager
import com.google.gson.JsonObject
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManager
import com.renvetix.blelibrary.BLEService
import com.renvetix.blelibrary.WLSAPI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import simlock.SimLock
import java.time.Duration

/** Lock tests' setup: locks made and put in range, the phone as the app's start leaves it. */
object LocksKit {
    /** A lock registered on the server by its maker and placed in range of the phone. */
    fun place(name: String, mac: String, battery: Int = 76): SimLock {
        TestKit.backend()
        val made = LockRoutes.manufacture(mac)
        return SimLock.place(name, mac, made.get("token").asString, made.get("password").asString, battery)
    }

    /** Bluetooth and location on, location granted; WLSAPI and LockManager set up as SplashActivity and MainActivity do. */
    fun phoneReady() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        WLSAPI.init(app)
        LockManager.init(Robolectric.buildActivity(Activity::class.java).get())
    }

    /** Nothing of one test left on the air for the next. */
    fun clear() {
        SimLock.clear()
        runCatching { BleManager.getInstance().cancelScan() }
        BLEService.disconnect()
        runCatching { WLSAPI.clearWLSCmdListener() }
    }

    /** A running plan locked with this Bluetooth lock. */
    fun planWith(mac: String, playerId: String): JsonObject {
        val plan = JsonObject()
        val id = Store.newId()
        plan.addProperty("planId", id)
        plan.addProperty("planShareCode", "S$id")
        plan.addProperty("codeType", "3")
        plan.addProperty("bltAddress", mac)
        plan.addProperty("status", "1")
        plan.addProperty("playerId", playerId)
        PlanRoutes.PLANS[id] = plan
        return plan
    }

    /** Lets the main looper run for a while (frames, delayed posts). */
    fun settle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The rows a lock list shows: name to the second text (status, or MAC in the new-lock dialog). */
    fun rows(list: RecyclerView, second: Int = R.id.tv_lock_time): Map<String, String> =
        (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.tv_lock_name).text.toString() to it.findViewById<TextView>(second).text.toString()
        }

    fun row(list: RecyclerView, name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_lock_name).text == name }
}
