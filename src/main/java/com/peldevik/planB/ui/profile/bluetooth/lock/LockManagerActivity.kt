/*
 * Manages one bound lock: rename, unbind, unlock and battery display. onCreate reads the
 * BluetoothLock extra, fills the views and calls connectLock. That method scans until the lock's
 * MAC is seen, picks the M3 or B1 helper, initializes it with the lock's token and password and
 * connects. The connect listener posts the connected flag and battery level to the UI thread, and
 * the unlock button reads that flag. Renaming (through BleLockNameModifyDialog) and unbinding are
 * server calls that share callback(). onDestroy stops any running scan and releases the helper.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.B1LockHelper
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.M3LockHelper
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One bound lock: rename, unbind, unlock and its battery. The lock is looked for and connected on opening,
 * with the token and password the lock list carries. RESULT_OK tells the list (request 400) to reload.
 */
class LockManagerActivity : AbsBaseActivity(), BleLockNameModifyDialog.OnNameModifyListener,
    View.OnClickListener {

    companion object {
        private const val EXTRA_LOCK = "lock"

        /**
         * Request code 400 is the one the caller's onActivityResult has to match before it reloads
         * its list.
         */
        fun start(fragment: Fragment, lock: BluetoothLock) {
            fragment.startActivityForResult(
                Intent(fragment.requireContext(), LockManagerActivity::class.java).putExtra(EXTRA_LOCK, lock),
                400
            )
        }
    }

    /**
     * This is set in onCreate; if the extra is missing, the activity finishes before any view or
     * scan uses it.
     */
    private lateinit var lock: BluetoothLock
    /**
     * This stays null until the matching device is found and is set even if init fails. That
     * blocks repeated onLockFound calls and the "not found" text in onFinished.
     */
    private var lockable: Lockable? = null
    /**
     * Only the connect callback writes this, on the UI thread. Unlock is refused while it is
     * false.
     */
    private var connected = false
    private var nameTextView: TextView? = null
    private var statusTextView: TextView? = null
    private var batteryTextView: TextView? = null
    private var batteryView: LockBatteryView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_manager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("设备管理")
        // finish() returns Unit, so this line both closes the activity and returns from onCreate,
        // skipping the view setup and connectLock.
        lock = intent.getParcelableExtra<BluetoothLock>(EXTRA_LOCK) ?: return finish()
        nameTextView = findViewById(R.id.tv_lock_name)
        statusTextView = findViewById(R.id.tv_lock_status)
        batteryTextView = findViewById(R.id.tv_lock_battery)
        batteryView = findViewById(R.id.lock_battery)
        findViewById<TextView>(R.id.tv_lock_mac).text = lock.mac
        nameTextView?.text = lock.name ?: "(null)"
        findViewById<View>(R.id.tv_lock_rename).setOnClickListener(this)
        findViewById<View>(R.id.tv_lock_unlock).setOnClickListener(this)
        findViewById<View>(R.id.tv_lock_unbind).setOnClickListener(this)
        connectLock()
    }

    /**
     * Scans until the lock's MAC is seen, then connects with the helper of its type.
     */
    private fun connectLock() {
        statusTextView?.text = "正在搜索设备"
        LockManager.scan(object : LockManager.OnLockFoundListener {
            override fun onLockFound(device: BleDevice) {
                // Other devices and later sightings of the same lock are ignored once a helper
                // exists.
                if (device.mac != lock.mac || lockable != null) {
                    return
                }
                LockManager.stopScan()
                // Any type other than M3, including unknown values, gets the B1 helper.
                val helper = if (lock.type == BLUETOOTH_LOCK_TYPE_M3) M3LockHelper() else B1LockHelper()
                lockable = helper
                // false means the token or password cannot drive this lock. The status shows an
                // error and no connection is attempted.
                if (!helper.init(this@LockManagerActivity, lock.mac, lock.token, lock.passwordHex)) {
                    statusTextView?.text = "设备出现问题，请联系客服"
                    return
                }
                statusTextView?.text = "正在连接"
                helper.connect(device, object : LockConnectListener {
                    override fun onLockConnect(success: Boolean, status: Int) {
                        // The callback updates views and the connected flag, so its work is posted
                        // to the UI thread.
                        runOnUiThread {
                            connected = success
                            statusTextView?.text = if (success) "已连接" else "连接失败"
                        }
                    }

                    override fun onLockPower(power: Number) {
                        runOnUiThread {
                            // Example: a power level of 75 gives a battery fill of 0.75 and the
                            // text "75%". An Int or a Byte both work through Number.
                            batteryView?.batteryLevel = power.toFloat() / 100f
                            batteryTextView?.text = "电量：${power}%"
                        }
                    }
                })
            }

            // This is called when the scan ends. The "not found" text appears only if no matching
            // device ever created a helper.
            override fun onFinished() {
                if (lockable == null) {
                    statusTextView?.text = "未找到设备"
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_lock_rename -> BleLockNameModifyDialog().show(supportFragmentManager, "d_lock_name")
            R.id.tv_lock_unlock -> if (connected) {
                // The unlock command is only sent; the toast does not confirm that the lock
                // opened.
                lockable?.unlock()
                Toast.makeText(this, "开锁指令已发送", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "设备未连接", Toast.LENGTH_LONG).show()
            }

            R.id.tv_lock_unbind -> unbindLock()
        }
    }

    /**
     * The new name is shown only after the server confirms it. RESULT_OK then tells the lock list
     * to reload.
     */
    override fun onNameChange(name: String) {
        RetrofitManager
            .createService(RetrofitManager.URL, BluetoothLockService::class.java)
            .changeBleLockName(BleNameChangeRequest(UserManager.user?.userId ?: "", lock.mac, name))
            .enqueue(callback {
                nameTextView?.text = name
                Toast.makeText(this, "修改成功", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_OK)
            })
    }

    /**
     * On success, the activity also finishes, returning RESULT_OK so the list drops the lock.
     */
    private fun unbindLock() {
        RetrofitManager
            .createService(RetrofitManager.URL, BluetoothLockService::class.java)
            .deleteLock(BleLockDeleteRequest(UserManager.user?.userId ?: "", lock.mac))
            .enqueue(callback {
                Toast.makeText(this, "解绑成功", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_OK)
                finish()
            })
    }

    /**
     * Runs onSuccess on a success status; any other outcome is shown as LockListActivity shows it.
     */
    private fun callback(onSuccess: () -> Unit) = object : Callback<BaseResponse> {
        // There are three outcomes: an HTTP error shows the code; a success status runs onSuccess;
        // any other status shows the body's message and status, which print as "null" when the
        // body is missing.
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            val body = response.body()
            if (!response.isSuccessful) {
                Toast.makeText(
                    this@LockManagerActivity,
                    "服务器错误 HTTP code ${response.code()}",
                    Toast.LENGTH_LONG
                ).show()
            } else if (body?.status == HTTP_SUCCESS_CODE) {
                onSuccess()
            } else {
                Toast.makeText(
                    this@LockManagerActivity,
                    "${body?.message} (code ${body?.status})",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Network or conversion failures arrive here and are shown with the exception's message.
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            Toast.makeText(
                this@LockManagerActivity,
                "请求失败${t.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The scan is stopped first so that no late onLockFound can reach this activity. Then the
     * helper's connection is released.
     */
    override fun onDestroy() {
        LockManager.stopScan()
        lockable?.destroy()
        super.onDestroy()
    }
}
