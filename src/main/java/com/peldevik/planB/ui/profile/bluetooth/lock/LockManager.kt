/*
 * Singleton that wraps the FastBle BleManager to scan for nearby locks. init must be called first:
 * it stores the application context that the permission and location checks read. scan first
 * checks that location permission is granted and that location services are on. It then starts a
 * BLE scan and passes each device it finds to an OnLockFoundListener, and calls onFinished on
 * every way out. isScanning tracks whether a scan is running, so stopScan only cancels a live
 * scan. toBluetoothLock turns a scanned device into a BluetoothLock, picking the lock type from
 * the device name.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice

object LockManager {

    /**
     * Null until init runs. While it is null, the permission and location checks below both report
     * false.
     */
    private var mContext: Context? = null
    private var currentConnectLock: BluetoothLock? = null
    /**
     * Set only by the scan callbacks and the early exits in scan, so it shows the library's real
     * scan state.
     */
    internal var isScanning = false

    /**
     * Keeps the application context rather than the activity, so the singleton does not hold on to
     * a screen.
     */
    fun init(activity: Activity) {
        mContext = activity.applicationContext
        BleManager.getInstance().init(activity.application)
        BleManager.getInstance().apply {
            enableLog(true)
            // Up to 3 reconnect attempts, 5000 ms apart. Each BLE operation times out after 5000
            // ms.
            setReConnectCount(3, 5000)
            setOperateTimeout(5000)
        }
    }

    val isBleEnable: Boolean
        get() = BleManager.getInstance().isBlueEnable

    /**
     * True only when both coarse and fine location are granted; one of them alone counts as
     * missing.
     */
    private val hasLocationPermission: Boolean
        get() = mContext?.let {
            PermissionChecker.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PermissionChecker.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PermissionChecker.PERMISSION_GRANTED
        } ?: false


    /**
     * Asks for both location permissions. The answer comes back to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    fun requestLocationPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            requestCode
        )
    }

    /**
     * Same as the activity version, but the result is delivered to the fragment.
     */
    fun requestLocationPermission(fragment: Fragment, requestCode: Int) {
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            requestCode
        )
    }

    /**
     * Opens the system location settings screen. The result arrives in onActivityResult, and the
     * caller has to check again, since the user may return without turning location on.
     */
    fun requestLocationService(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            requestCode
        )
    }

    fun requestLocationService(fragment: Fragment, requestCode: Int) {
        fragment.startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            requestCode
        )
    }

    private val isLocationEnable: Boolean
        get() = mContext?.let {
            val locationManager = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // API 28 and later ask LocationManager directly. Older versions read the secure
            // LOCATION_MODE setting, where any mode other than off counts as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                val locationMode = Settings.Secure.getInt(
                    it.contentResolver,
                    Settings.Secure.LOCATION_MODE
                )
                locationMode != Settings.Secure.LOCATION_MODE_OFF
            }
        } ?: false

    /**
     * Each early exit shows a toast and calls onFinished right away, so a caller waiting for the
     * end of the scan is always released.
     */
    fun scan(onLockFoundListener: OnLockFoundListener) {
        if (!hasLocationPermission) {
            Toast.makeText(mContext, "请允许位置权限", Toast.LENGTH_LONG).show()
            onLockFoundListener.onFinished()
            isScanning = false
            return
        }
        if (!isLocationEnable) {
            Toast.makeText(mContext, "请打开位置服务", Toast.LENGTH_LONG).show()
            onLockFoundListener.onFinished()
            isScanning = false
            return
        }

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                // The flag is set from the callback, not when scan() is called. A scan that fails to
                // start never finishes, so it ends here.
                isScanning = success
                if (!success) onLockFoundListener.onFinished()
            }

            override fun onScanning(bleDevice: BleDevice) {
                onLockFoundListener.onLockFound(bleDevice)
            }

            // The summary list is ignored: callers have already received every device through
            // onLockFound.
            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                onLockFoundListener.onFinished()
                isScanning = false
            }

        })
    }

    fun stopScan() {
        // Does nothing while isScanning is false, including the gap between calling scan and the
        // onScanStarted callback.
        if (isScanning)
            BleManager.getInstance().cancelScan()
    }


    /**
     * A name starting with "LOCK" in any case maps to B1: "lock_01" becomes "LOCK_01", which gives
     * B1. Any other name, or no name at all, maps to M3. The third argument is always 0.
     */
    fun toBluetoothLock(lock: BleDevice): BluetoothLock {
        return BluetoothLock(
            lock.name,
            lock.mac,
            0,
            if (lock.name?.uppercase()?.startsWith("LOCK") == true) BLUETOOTH_LOCK_TYPE_B1
            else BLUETOOTH_LOCK_TYPE_M3
        )
    }

    /**
     * onLockFound may be called many times during one scan. onFinished ends it, whether the scan
     * was refused, failed to start or completed.
     */
    interface OnLockFoundListener {
        fun onLockFound(lock: BleDevice)
        fun onFinished()
    }
}
