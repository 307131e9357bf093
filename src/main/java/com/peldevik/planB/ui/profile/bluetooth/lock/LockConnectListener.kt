package com.peldevik.planB.ui.profile.bluetooth.lock

/**
 * Results of Lockable.connect. onLockPower gets the battery level (0..100): an Int from M3, a Byte from B1.
 */
interface LockConnectListener {
    fun onLockConnect(success: Boolean, status: Int)
    fun onLockPower(power: Number) {}
}
