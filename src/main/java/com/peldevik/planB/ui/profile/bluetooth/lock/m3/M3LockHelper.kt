/*
 * Drives one type of Bluetooth smart lock through a vendor BLE library and passes connection and
 * battery results to a LockConnectListener. Callers must call init first to store the MAC and the
 * decoded key in the library's global parameters and to register this object for command
 * responses, and then call connect. After a successful connection the library calls back here: a
 * token request leads to wlsGetToken, which queues battery queries and a delayed keypad password
 * change. Battery results arrive in wlsGetPower. destroy unregisters the listener, drops the link
 * and cancels pending posts.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock.m3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.ui.profile.bluetooth.lock.LockConnectListener
import com.peldevik.planB.ui.profile.bluetooth.lock.Lockable
import com.renvetix.blelibrary.WLSAPI
import com.renvetix.blelibrary.inter.IBLEResponseListener
import com.renvetix.blelibrary.utils.BLEUtils
import com.renvetix.blelibrary.utils.GlobalParameterUtils

class M3LockHelper : Lockable, IBLEResponseListener {
    private var activity: Activity? = null
    private val TAG = "M3LockHelper"
    /**
     * Main-thread handler that holds only the delayed keypad password task, so destroy can cancel
     * it with removeCallbacksAndMessages.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var lockConnectListener: LockConnectListener? = null
    /**
     * Highest battery level reported so far in this session; init and destroy reset it to 0.
     */
    private var lastMaxPower = 0
    /**
     * Twelve hex characters that unlock and wlsGetToken turn into six password characters.
     */
    private var passwordHex: String? = null

    override fun init(
        activity: Activity,
        mac: String,
        key: String?,
        passwordHex: String?
    ): Boolean {
        this.activity = activity
        lastMaxPower = 0
        this.passwordHex = passwordHex
        // The MAC is stored before the null-key check, so it is set even when init returns false.
        GlobalParameterUtils.getInstance().mac = mac
        if (key == null) return false

        // Clears any earlier link and listener before the new key is written and the listener is
        // added again.
        destroy()
        try { // 解析APP key
            // Reads 32 hex characters as 16 bytes, two characters per byte. For example, "a1" is
            // 161, and toByte wraps it to -95. A null-free string that is too short or not hex
            // throws, and init returns false. The last slice takes the rest of the string.
            GlobalParameterUtils.getInstance().key = byteArrayOf(
                Integer.valueOf(key.substring(0, 2), 16).toByte(),
                Integer.valueOf(key.substring(2, 4), 16).toByte(),
                Integer.valueOf(key.substring(4, 6), 16).toByte(),
                Integer.valueOf(key.substring(6, 8), 16).toByte(),
                Integer.valueOf(key.substring(8, 10), 16).toByte(),
                Integer.valueOf(key.substring(10, 12), 16).toByte(),
                Integer.valueOf(key.substring(12, 14), 16).toByte(),
                Integer.valueOf(key.substring(14, 16), 16).toByte(),
                Integer.valueOf(key.substring(16, 18), 16).toByte(),
                Integer.valueOf(key.substring(18, 20), 16).toByte(),
                Integer.valueOf(key.substring(20, 22), 16).toByte(),
                Integer.valueOf(key.substring(22, 24), 16).toByte(),
                Integer.valueOf(key.substring(24, 26), 16).toByte(),
                Integer.valueOf(key.substring(26, 28), 16).toByte(),
                Integer.valueOf(key.substring(28, 30), 16).toByte(),
                Integer.valueOf(key.substring(30), 16).toByte(),
            )
        } catch (e: Exception) {
            return false
        }
        // Registers this object for the wls* callbacks below; destroy removes it again.
        WLSAPI.addWLSCmdListener(activity, this)
        return true
    }

    override fun connect(lock: BleDevice, lockConnectListener: LockConnectListener) {
        // The key lives in the global parameters, so this checks whether a successful init stored
        // one; if not, it reports failure with code -1 and does not connect.
        if (GlobalParameterUtils.getInstance().key == null) {
            lockConnectListener.onLockConnect(false, -1)
            return
        }
        this.lockConnectListener = lockConnectListener
        // The outcome arrives later through wlsBleConnectionSucceeded or wlsBleConnectionFailed,
        // which use the listener stored above.
        BLEUtils.connectLockByBLE(activity, lock.device)
    }

    override fun unlock() {
        var password = "000000"
        try {
            // Each hex pair becomes one character code; for example, "313233343536" gives
            // "123456". A null, short or non-hex passwordHex throws here, the catch swallows it,
            // and the default stays.
            password =
                "" + passwordHex?.substring(0, 2)!!.toInt(16).toChar() + passwordHex!!.substring(2, 4).toInt(
                    16
                ).toChar() + passwordHex!!.substring(4, 6).toInt(16).toChar() + passwordHex!!.substring(
                    6,
                    8
                ).toInt(16).toChar() + passwordHex!!.substring(8, 10).toInt(16).toChar() + passwordHex!!.substring(
                    10
                ).toInt(16).toChar()
        } catch (_: Exception) {
        }
        WLSAPI.UNLOCK(password)
    }

    override fun disconnect(lock: BleDevice) {
        BLEUtils.disconnectBLE(activity)
    }

    override fun destroy() {
        // Removes the listener before disconnecting, so the disconnect does not trigger the
        // connection callbacks of this object.
        WLSAPI.removeWLSCmdListener(activity)
        BLEUtils.disconnectBLE(activity)
        mHandler.removeCallbacksAndMessages(null)
        lastMaxPower = 0
    }

    override fun wlsBleConnecting(code: Int) {
        Log.d(TAG, "连接中")
    }

    override fun wlsBleConnectionSucceeded(code: Int) {
        Log.d(TAG, "连接成功")
        // The listener learns of success before the token request is sent; battery updates only
        // follow after the token reply.
        lockConnectListener?.onLockConnect(true, code)
        // 获取权限
        WLSAPI.GET_TOKEN(300L)
    }

    override fun wlsBleConnectionFailed(code: Int) {
        Log.e(TAG, "连接失败(code $code)")
        lockConnectListener?.onLockConnect(false, code)
    }

    /**
     * The following handlers are empty, so these lock responses are received and dropped.
     */
    override fun wlsUpdateLockDoorInfo(success: Boolean, code: Int) {
    }

    override fun wlsRegisterFingerprintStatus(success: Boolean, code: Int) {
    }

    override fun wlsFingerprintCheck(success: Boolean, code: Int) {
    }

    override fun wlsSetWifiName(success: Boolean, code: Int) {
    }

    override fun wlsSetKeyPassword(success: Boolean, code: Int) {
    }

    override fun wlsSetWifiPassword(success: Boolean, code: Int) {
    }

    override fun wlsUndefinedFeedback(cmd: String?, data: ByteArray?) {
    }

    override fun wlsSetLockDelay(success: Boolean, code: Int) {
    }

    override fun wlsWriteCardMode(success: Boolean, code: Int) {
    }

    override fun wlsLock(success: Boolean, code: Int) {
    }

    override fun wlsDeletePassword(success: Boolean, code: Int) {
    }

    override fun wlsSetOpenDirection(success: Boolean, code: Int) {
    }

    override fun wlsWifiStatus(success: Boolean, code: Int) {
    }

    override fun wlsRegisterFingerprint(success: Boolean, progress: Int) {
    }

    override fun wlsQueryFingerprint(number: Int) {
    }

    override fun wlsGetLockStatus(status: Int) {
    }

    override fun wlsDeleteCardById(success: Boolean, code: Int) {
    }

    override fun wlsRegisterFingerprintSuccess(success: Boolean, code: Int, id: Int) {
    }

    override fun wlsResetFingerprint(success: Boolean, code: Int) {
    }

    override fun wlsCmdTimeOut() {
    }

    override fun wlsReadLogStart(count: Int) {
    }

    override fun wlsReadLogProgress(progress: Int, openType: Int, openStatus: Int, time: Long, data: ByteArray?) {
    }

    override fun wlsSetMotorTorque(success: Boolean, code: Int) {
    }

    override fun wlsDeleteFingerprint(success: Boolean, code: Int) {
    }

    override fun wlsWriteCardResult(success: Boolean, code: Int, id: Long) {
    }

    override fun wlsResetDevice(success: Boolean, code: Int) {
    }

    override fun wlsResetCloseLock(success: Boolean, code: Int) {
    }

    override fun wlsPauseUnlock(success: Boolean, code: Int) {
    }

    override fun wlsSetTime(success: Boolean, code: Int) {
    }

    override fun wlsChangePassword(success: Boolean, code: Int) {
    }

    override fun wlsGetToken(token: ByteArray?, version: String?) {
        // 获取电量
        WLSAPI.GET_POWER(1000L)
        // Six queries, one second apart, each scheduled by the library with its own delay;
        // wlsGetPower filters out the repeated results.
        WLSAPI.GET_POWER(2000L)
        WLSAPI.GET_POWER(3000L)
        WLSAPI.GET_POWER(4000L)
        WLSAPI.GET_POWER(5000L)
        WLSAPI.GET_POWER(6000L);
        // 1.5s后修改按键密码: the lock's own password from the server, decoded as in unlock(), so no
        // two locks share it. A null or non-hex passwordHex leaves the keypad password unchanged.
        mHandler.postDelayed({
            Log.d(TAG, "准备修改按键密码")
            // chunked(2) accepts any length, unlike unlock's fixed slices; an odd length leaves a
            // one-character last chunk, which is still parsed as hex.
            runCatching { passwordHex!!.chunked(2).map { it.toInt(16).toChar() }.joinToString("") }
                .onSuccess { WLSAPI.SET_KEY_PASSWORD(it) }
        }, 1500L)
    }

    override fun wlsUnlock(success: Boolean, code: Int) {
        Log.d(TAG, "开锁：$success，code：$code")
    }

    override fun wlsGetPower(success: Boolean, power: Int) {
        Log.d(TAG, "获取电量：$success，电量：$power")
        // 更新电池电量
        if (power > lastMaxPower) {
            lastMaxPower = power
            lockConnectListener?.onLockPower(power)
        }
    }
}
