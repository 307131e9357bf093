package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Activity
import com.clj.fastble.data.BleDevice

/** bltType of an M3 lock (driven through WLSAPI). */
const val BLUETOOTH_LOCK_TYPE_M3 = "M3"

/** bltType of a B1 lock (driven through FastBle directly). */
const val BLUETOOTH_LOCK_TYPE_B1 = "B1"

/**
 * One kind of lock: M3LockHelper or B1LockHelper. init takes the server's token (32 hex chars, the AES key)
 * and password (hex of its characters); false means the lock cannot be used with them.
 */
interface Lockable {
    fun init(activity: Activity, mac: String, key: String?, passwordHex: String?): Boolean
    fun connect(lock: BleDevice, lockConnectListener: LockConnectListener)
    fun unlock()
    fun disconnect(lock: BleDevice)
    fun destroy()
}
