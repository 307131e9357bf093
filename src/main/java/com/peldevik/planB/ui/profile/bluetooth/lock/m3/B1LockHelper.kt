/*
 * Connects to a lock over BLE with the FastBle BleManager and runs a key and password handshake
 * before it reports the lock as ready. On a successful connection, connect stores the device and
 * subscribes to the notify characteristic, then sends the first command 100 ms later. Every reply
 * arrives in onCharacteristicChanged: the first byte picks the reply type, a second byte of 0xF0
 * means success, and the checkInitKey and checkInitPassword flags choose the next write or a
 * failure report. A successful 0x60 reply gives onLockConnect(true, status) and starts a battery
 * subscription a second later. All commands go through write, which needs currentDevice, and
 * destroy tears down BleManager and any pending handler tasks.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock.m3

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.peldevik.planB.ui.profile.bluetooth.lock.LockConnectListener
import com.peldevik.planB.ui.profile.bluetooth.lock.Lockable

class B1LockHelper : Lockable {
    /**
     * Used only as the context for failure toasts; it is set by init.
     */
    var activity: Activity? = null
    /**
     * Set when a connection succeeds and cleared when it fails; write does nothing while it is
     * null.
     */
    private var currentDevice: BleDevice? = null
    /**
     * Kept for the battery callback, which reaches the listener through this field; the connection
     * callbacks use the parameter captured in connect.
     */
    var lockConnectListener: LockConnectListener? = null
    /**
     * Main-looper handler for the delayed first write and the delayed battery subscription;
     * destroy removes whatever is still pending.
     */
    val mHandler = Handler(Looper.getMainLooper())
    /**
     * Both flags start true and choose the branch taken for the next 0x59 and 0x60 replies. The
     * handshake sets each one to false after a first failed attempt, and sets checkInitKey to
     * false after a key change.
     */
    var checkInitKey = true
    var checkInitPassword = true

    companion object {
        private const val TAG = "B1LockHelper"
        private const val WriteServiceUUID = ""
        private const val NotifyServiceUUID = ""
        private const val BatteryLevelServiceUUID = ""
        private const val WriteCharacteristicUUID = ""
        private const val NotifyCharacteristicUUID = ""
        private const val BatteryLevelCharacteristicUUID = ""

        /**
         * Builds a log string by formatting each byte in order and joining the pieces, so an empty
         * array gives an empty string. It is used only in log messages.
         */
        fun byteToHex(bytes: ByteArray): String {
            val buffer = java.lang.StringBuilder()
            for (i in bytes.indices) {
                buffer.append(
                    String.format(
                        "",
                        bytes[i]
                    )
                )
            }
            return buffer.toString()
        }
    }

    /**
     * Stores only the activity. The MAC, key and password arguments are not read here, and the
     * result is always true.
     */
    override fun init(activity: Activity, mac: String, key: String?, passwordHex: String?): Boolean {
        this.activity = activity
        return true
    }


    override fun connect(lock: BleDevice, lockConnectListener: LockConnectListener) {
        this.lockConnectListener = lockConnectListener

        BleManager.getInstance().connect(
            lock,
            object : BleGattCallback() {
                override fun onStartConnect() {}

                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException) {
                    Log.e(TAG, "")
                    // Clearing the device makes any later write return early; the FastBle error
                    // code is then passed to the listener.
                    currentDevice = null
                    lockConnectListener.onLockConnect(false, exception.code)
                }

                override fun onConnectSuccess(
                    bleDevice: BleDevice,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    Log.d(
                        TAG,
                        ""
                    )
                    // Stored before the notify subscription so that write has a target when the
                    // first command goes out.
                    currentDevice = bleDevice

                    BleManager.getInstance().notify(
                        bleDevice,
                        NotifyServiceUUID,
                        NotifyCharacteristicUUID,
                        object : BleNotifyCallback() {
                            override fun onNotifySuccess() {
                                Log.d(TAG, "订阅普通通知成功")
                                // The first command goes out 100 ms after the subscription
                                // succeeds. It resets checkInitKey, so every new subscription
                                // starts the key check from its first branch, while
                                // checkInitPassword keeps its current value.
                                mHandler.postDelayed(
                                    {
                                        checkInitKey = true
                                        Log.d(TAG, "")
                                        write(byteArrayOf())
                                    },
                                    100
                                )
                            }

                            override fun onNotifyFailure(exception: BleException?) {
                                Log.e(
                                    TAG,
                                    ""
                                )
                                // A failed subscription ends the attempt with the library's error
                                // code, or -1 when no exception is given.
                                lockConnectListener.onLockConnect(false, exception?.code ?: -1)
                            }

                            override fun onCharacteristicChanged(data: ByteArray) {
                                Log.v(
                                    TAG,
                                    "Receive data " + byteToHex(data)
                                )
                                // Each notification is expected to hold at least two bytes: byte 0
                                // selects the reply type, and byte 1 equal to 0xF0 means success.
                                // Replies with any other first byte are ignored.
                                when (data[0].toInt()) {
                                    // Key check reply. Example path: the first reply succeeds
                                    // while checkInitKey is true, so modifyKey runs. Its 0x58
                                    // success sets checkInitKey to false and writes again. The
                                    // next 0x59 success then takes the else branch, sets
                                    // checkInitPassword to true and moves on to the password step.
                                    0x59 -> {
                                        if (data[1] == 0xF0.toByte()) {
                                            if (checkInitKey) {
                                                Log.d(
                                                    TAG,
                                                    ""
                                                )
                                                modifyKey()
                                            } else {
                                                Log.d(
                                                    TAG,
                                                    ""
                                                )
                                                checkInitPassword = true
                                                write(byteArrayOf())
                                            }
                                        } else {
                                            // A failed check with checkInitKey true retries once
                                            // with the flag cleared. A second failure ends the
                                            // attempt with a toast and code -1.
                                            if (checkInitKey) {
                                                Log.d(
                                                    TAG,
                                                    ""
                                                )
                                                checkInitKey = false
                                                write(byteArrayOf())
                                            } else {
                                                Log.e(
                                                    TAG,
                                                    ""
                                                )
                                                Toast.makeText(
                                                    activity,
                                                    "",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                                lockConnectListener.onLockConnect(false, -1)
                                            }
                                        }
                                    }

                                    // Reply to the write sent by modifyKey. On success it clears
                                    // checkInitKey, so the following 0x59 reply takes the second
                                    // branch.
                                    0x58 -> {
                                        if (data[1] == 0xF0.toByte()) {
                                            Log.d(
                                                TAG,
                                                "key修改成功，准备校验自定义key"
                                            )
                                            checkInitKey = false
                                            write(byteArrayOf())
                                        } else {
                                            Log.e(
                                                TAG,
                                                ""
                                            )
                                            Toast.makeText(
                                                activity,
                                                "",
                                                Toast.LENGTH_LONG
                                            ).show()
                                            lockConnectListener.onLockConnect(false, -1)
                                        }
                                    }

                                    // Password reply. Both success branches report
                                    // onLockConnect(true, status), using the status from
                                    // onConnectSuccess, and differ only in their log line.
                                    0x60 -> {
                                        if (data[1] == 0xF0.toByte()) {
                                            // Started before success is reported; the subscription
                                            // itself runs one second later.
                                            notifyBattery(bleDevice)

                                            if (checkInitPassword) {
                                                Log.i(
                                                    TAG,
                                                    "初始物理密码修改成功，开始！"
                                                )
                                                lockConnectListener.onLockConnect(true, status)
                                            } else {
                                                Log.i(
                                                    TAG,
                                                    "自定义物理密码修改成功，开始！"
                                                )
                                                lockConnectListener.onLockConnect(true, status)
                                            }
                                        } else {
                                            // Same retry pattern as the key check. The first
                                            // failure clears checkInitPassword and writes again; a
                                            // failure with the flag already false reports -1 and
                                            // shows a toast.
                                            if (checkInitPassword) {
                                                Log.d(
                                                    TAG,
                                                    ""
                                                )
                                                checkInitPassword = false
                                                write(byteArrayOf())
                                            } else {
                                                Log.e(
                                                    TAG,
                                                    ""
                                                )
                                                lockConnectListener.onLockConnect(false, -1)
                                                Toast.makeText(
                                                    activity,
                                                    "",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    )
                }

                // Disconnects are not passed to the listener, and currentDevice keeps its value.
                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    bleDevice: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                }
            }
        )
    }

    /**
     * Sends the key-change command; its reply arrives as a 0x58 notification.
     */
    fun modifyKey() {
        write(byteArrayOf())
    }

    /**
     * Subscribes to the battery characteristic after a 1000 ms delay and runs once for each
     * successful 0x60 reply. A failed subscription is only logged.
     */
    fun notifyBattery(bleDevice: BleDevice) {
        mHandler.postDelayed({

            BleManager.getInstance().notify(
                bleDevice,
                BatteryLevelServiceUUID,
                BatteryLevelCharacteristicUUID,
                object : BleNotifyCallback() {
                    override fun onNotifySuccess() {
                        Log.d(TAG, "订阅电池通知成功")
                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        Log.e(TAG, "")
                    }

                    override fun onCharacteristicChanged(data: ByteArray) {
                        Log.d(
                            TAG,
                            "Receive battery data " + byteToHex(data)
                        )
                        // Only byte 0 is passed on as the power value; if the listener is null,
                        // the value is dropped.
                        lockConnectListener?.onLockPower(data[0])
                    }
                }
            )
        }, 1000)
    }

    /**
     * Does nothing unless a connection has succeeded, because write returns early without
     * currentDevice.
     */
    override fun unlock() {
        write(byteArrayOf())
    }

    /**
     * Sends one command to the write characteristic. Success and failure are only logged, so
     * callers learn the outcome only through later notifications.
     */
    fun write(data: ByteArray) {
        if (currentDevice == null) return

        Log.v(
            TAG,
            "Begin to write " + byteToHex(data)
        )

        BleManager.getInstance().write(
            currentDevice,
            WriteServiceUUID,
            WriteCharacteristicUUID,
            data,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    Log.v(
                        TAG,
                        "Write $total data"
                    )
                }

                override fun onWriteFailure(exception: BleException?) {
                    Log.e(
                        TAG,
                        "Write error ${exception?.description}"
                    )
                }
            }
        )
    }

    override fun disconnect(lock: BleDevice) {
        // Drops only this device; unlike destroy, it leaves BleManager usable and any pending
        // handler tasks in place.
        BleManager.getInstance().disconnect(lock)
    }

    override fun destroy() {
        // All devices are dropped before BleManager is destroyed. Pending delayed writes and
        // battery subscriptions are then removed, so none of them runs against the torn-down
        // manager.
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        mHandler.removeCallbacksAndMessages(null)
    }
}
