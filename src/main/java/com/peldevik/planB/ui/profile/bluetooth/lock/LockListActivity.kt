/*
 * Shows the user's bound Bluetooth locks and lets them bind a new one. The activity hosts
 * LockListFragment, which checks location permission and Bluetooth state on each resume, then
 * loads the list from the server and opens LockManagerActivity for a tapped lock. Binding runs in
 * this order: the menu shows NewLockAddDialog, then the chosen lock is scanned for by MAC, a token
 * and password are fetched, a helper picked by lock type is initialised and connected under a
 * 15-second timeout, and on success the binding is posted and the tagged fragment reloads. The
 * fields lockable and lockProgressDialog carry state between these asynchronous callbacks.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.common.OnBottomPickListener
import com.peldevik.planB.ui.profile.ProductBuyDialog
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.B1LockHelper
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.M3LockHelper
import com.peldevik.planB.user.BluetoothListRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the lock chosen in NewLockAddDialog through onLockClick and drives the scan, token,
 * connect and bind chain for it. Its onClick reacts only to the tv_buy_devices view.
 */
class LockListActivity : AbsBaseActivity(), NewLockAddDialog.OnLockClickListener,
    View.OnClickListener {

    companion object {

        private const val TAG = "LockListActivity"
        /**
         * Both overloads open this screen with no extras, so it always starts from the server list
         * rather than from passed data.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LockListActivity::class.java))
        }

        fun start(fragment: Fragment) {
            fragment.startActivity(Intent(fragment.requireContext(), LockListActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("我的设备")
        // The tag "fragment_lock_list" is how bindLock finds this fragment to reload the list. A
        // re-created activity gets the fragment back from its saved state.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(R.id.fl_fragment_layout, LockListFragment.newInstance(), "fragment_lock_list")
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_new_lock, menu)
        return true
    }

    /**
     * Holds the dialog from the last menu tap so onLockClick can dismiss it. It is replaced each
     * time the add item is picked.
     */
    private var dialog: NewLockAddDialog? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_new_lock) {
            dialog = NewLockAddDialog()
            dialog?.show(supportFragmentManager, "d_lock_list")
        }
        // The add item is handled but still passed to super, so it is not reported as consumed
        // here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each step runs only after the previous one succeeds: scan, then token, then init, then
     * connect, then bind. A failure at any step shows a toast and stops the chain, and the user
     * can start again from the menu.
     */
    override fun onLockClick(lockClick: BluetoothLock) {
        dialog?.dismiss()
        // This scanning dialog is dismissed only in the scan's onFinished, not when the matching
        // lock is found.
        lockProgressDialog = ProgressDialog.show(this, "正在扫描", "")
        LockManager.scan(object : LockManager.OnLockFoundListener {
            override fun onLockFound(lock: BleDevice) {
                // Every other device the scan reports is ignored, so the scan keeps running until
                // the chosen MAC appears or the scan ends.
                if (lock.mac != lockClick.mac) {
                    return
                }
                LockManager.stopScan()
                // Only BLUETOOTH_LOCK_TYPE_M3 gets M3LockHelper. Any other type value, including
                // an unknown one, gets B1LockHelper.
                lockable = if (lockClick.type == BLUETOOTH_LOCK_TYPE_M3) {
                    M3LockHelper()
                } else {
                    B1LockHelper()
                }
                obtainLockToken(lockClick) { token, pwd ->
                    if (lockable?.init(this@LockListActivity, lockClick.mac, token, pwd) != true) {
                        Toast.makeText(
                            this@LockListActivity,
                            "设备出现问题，请联系客服",
                            Toast.LENGTH_LONG
                        )
                            .show()
                        return@obtainLockToken
                    }
                    val progressDialog =
                        ProgressDialog.show(this@LockListActivity, "正在处理", "")
                    // The Timer runs its task on its own thread, so the timeout path has to reach
                    // the UI through runOnUiThread.
                    Timer().apply {
                        // Give up on the connection after 15 seconds
                        schedule(object : TimerTask() {
                            override fun run() {
                                // Ends the Timer's thread too, as cancel() does on a connect result.
                                this@apply.cancel()
                                lockable?.destroy()
                                runOnUiThread {
                                    progressDialog.dismiss()
                                    Toast.makeText(
                                        this@LockListActivity,
                                        "连接超时",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }, 15000)
                        // The listener reads lockable when it fires, not when connect is called. A
                        // later onLockClick that replaces the field changes which helper gets
                        // destroyed here.
                        lockable?.connect(lock, object : LockConnectListener {
                            override fun onLockConnect(success: Boolean, status: Int) {
                                // Inside apply this resolves to Timer.cancel, which drops the
                                // pending 15-second task so no timeout toast follows a real
                                // result.
                                cancel()
                                lockable?.destroy()
                                runOnUiThread {
                                    progressDialog.dismiss()
                                    if (success) {
                                        // Binding is posted only after a successful connect. A
                                        // failed connect just shows a toast, and nothing is sent
                                        // to the server.
                                        bindLock(lockClick)
                                    } else {
                                        Toast.makeText(
                                            this@LockListActivity,
                                            "连接失败",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        })
                    }
                }
            }

            // Runs when the scan ends, whether or not the chosen MAC was seen, and closes the
            // scanning dialog opened in onLockClick.
            override fun onFinished() {
                lockProgressDialog?.dismiss()
            }
        })
    }

    /**
     * Shared between the scan, timeout and connect callbacks. Each onLockClick overwrites it with
     * a new helper.
     */
    var lockable: Lockable? = null
    var lockProgressDialog: ProgressDialog? = null

    /**
     * Calls onToken exactly once per request. On a success status it passes data's token and
     * password, either of which may be null. A failure status, an HTTP error or a network failure
     * each show a toast and then pass (null, null).
     */
    private fun obtainLockToken(lockClick: BluetoothLock, onToken: (token: String?, pwd: String?) -> Unit) {
        RetrofitManager
            .createService(RetrofitManager.URL, BluetoothLockService::class.java)
            .obtainToken(BleTokenObtainRequest(lockClick.mac))
            .enqueue(object : Callback<BleTokenObtainResponse> {
                override fun onResponse(
                    call: Call<BleTokenObtainResponse>,
                    response: Response<BleTokenObtainResponse>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A null body gives a null status, which never equals HTTP_SUCCESS_CODE.
                        // The toast then reads "null (code null)" and onToken gets nulls.
                        if (body?.status == HTTP_SUCCESS_CODE) {
                            onToken.invoke(body.data?.token, body.data?.password)
                        } else {
                            Toast.makeText(
                                this@LockListActivity,
                                "${body?.message} (code ${body?.status})",
                                Toast.LENGTH_LONG
                            )
                                .show()
                            onToken.invoke(null, null)
                        }
                    } else {
                        Toast.makeText(
                            this@LockListActivity,
                            "服务器错误 HTTP code ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        onToken.invoke(null, null)
                    }
                }

                override fun onFailure(call: Call<BleTokenObtainResponse>, t: Throwable) {
                    Toast.makeText(
                        this@LockListActivity,
                        "请求失败${t.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                    onToken.invoke(null, null)
                }
            })
    }

    /**
     * Registers the lock to the current user. With no logged-in user the user id is sent as an
     * empty string, and a null lock name is sent as an empty string too.
     */
    private fun bindLock(lockClick: BluetoothLock) {
        RetrofitManager
            .createService(RetrofitManager.URL, BluetoothLockService::class.java)
            .addLock(
                BleLockAddRequest(
                    UserManager.user?.userId ?: "",
                    lockClick.name ?: "",
                    lockClick.mac,
                    lockClick.type
                )
            )
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.status == HTTP_SUCCESS_CODE) {
                            Toast.makeText(
                                this@LockListActivity,
                                "绑定成功",
                                Toast.LENGTH_LONG
                            ).show()
                            // Looks up the fragment by the tag given in onCreate. A different tag
                            // would make the reload after binding silently do nothing.
                            val fragmentByTag = supportFragmentManager
                                .findFragmentByTag("fragment_lock_list")
                            if (fragmentByTag is LockListFragment) {
                                fragmentByTag.list()
                            }
                        } else {
                            Toast.makeText(
                                this@LockListActivity,
                                "${body?.message} (code ${body?.status})",
                                Toast.LENGTH_LONG
                            )
                            .show()
                        }
                    } else {
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        Toast.makeText(
                            this@LockListActivity,
                            "服务器错误 HTTP code ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(
                        this@LockListActivity,
                        "请求失败${t.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Index 0 and index 1 from ProductBuyDialog each open a product page in a browser through
     * ACTION_VIEW. Any other index does nothing.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_buy_devices) {
            ProductBuyDialog.newInstance().apply {
                onBottomPickListener = object : OnBottomPickListener {
                    override fun onBottomPick(from: Int) {
                        if (from == 0) {
                            val uri =
                                Uri.parse("https://item.taobao.com/item.htm?id=642907537467")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            this@LockListActivity.startActivity(intent)
                        } else if (from == 1) {
                            val uri =
                                Uri.parse("https://item.taobao.com/item.htm?id=640409541504")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            this@LockListActivity.startActivity(intent)
                        }
                    }
                }
            }.show(supportFragmentManager, "d_buy")
        }
    }

    /**
     * Lists the user's locks and gates that list behind location permission and Bluetooth being
     * on. Each onResume walks checkPermission, then checkBleEnable, then list.
     */
    class LockListFragment : Fragment() {

        companion object {

            private const val TAG = "LockListActivity.frg"

            @JvmStatic
            fun newInstance(): LockListFragment {
                return LockListFragment()
            }
        }

        /**
         * Stays 1 in the shown code, so the list always gets a LinearLayoutManager. A value above
         * 1 would switch it to a grid.
         */
        private var columnCount = 1

        private var mRecyclerView: RecyclerView? = null

        /**
         * Set when the user declines to turn Bluetooth on, so resuming does not ask again.
         */
        private var bleDeclined = false

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.fragment_lock_list, container, false)

            // mRecyclerView is set only when the inflated root is itself a RecyclerView. Otherwise
            // it stays null, and list() loads data without showing it.
            if (view is RecyclerView) {
                with(view) {
                    mRecyclerView = view
                    layoutManager = when {
                        columnCount <= 1 -> LinearLayoutManager(context)
                        else -> GridLayoutManager(context, columnCount)
                    }
                }
            }
            return view
        }

        /**
         * Checks again on every resume, so returning from LockManagerActivity or from the
         * permission prompt reloads the list.
         */
        override fun onResume() {
            super.onResume()
            checkPermission()
        }

        private fun checkPermission() {
            // Goes ahead when neither location permission is reported as PERMISSION_DENIED.
            // Otherwise it asks for both under request code 200.
            if (PermissionChecker.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PermissionChecker.PERMISSION_DENIED
                && PermissionChecker.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PermissionChecker.PERMISSION_DENIED
            ) {
                checkBleEnable()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    200
                )
            }
        }

        private fun checkBleEnable() {
            if (!LockManager.isBleEnable) {
                // Request code 300 is matched in onActivityResult. Not asked again once declined.
                if (!bleDeclined) startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    300
                )
            } else {
                list()
            }
        }

        /**
         * Public so that LockListActivity can reload it after a binding. The launch is tied to the
         * fragment's lifecycleScope, so a load still running when the fragment is destroyed is
         * cancelled.
         */
        fun list() {
            lifecycleScope.launch {
                // Shown before the suspending call and dismissed in finally, so a success, an
                // error status or an exception all close it.
                val dialog = ProgressDialog.show(requireContext(), "加载中", "", true)
                try {
                    val response = RetrofitManager
                        .createService(RetrofitManager.URL, BluetoothLockService::class.java)
                        .lockList(
                            BluetoothListRequest(
                            userId = UserManager.user?.userId
                        ))

                    if (response.status == HTTP_SUCCESS_CODE) {
                        // A null data list shows an empty list. A new adapter and click listener
                        // are built on each load.
                        val adapter = ItemLockRecyclerViewAdapter(response.data ?: emptyList())
                        mRecyclerView?.adapter = adapter
                        adapter.onLockClickListener = object : NewLockAddDialog.OnLockClickListener {
                            override fun onLockClick(lockClick: BluetoothLock) {
                                // A lock with a non-blank planCode and a status other than "3"
                                // cannot be opened. For example, planCode "A1" with status "1"
                                // shows the toast. A blank planCode, or status "3", opens
                                // LockManagerActivity.
                                if ((!lockClick.planCode.isNullOrBlank()) && lockClick.status != "3") {
                                    Toast.makeText(requireContext(),"该设备正在计划中，如需解绑请先结束计划", Toast.LENGTH_LONG).show()
                                } else {
                                    LockManagerActivity.start(this@LockListFragment, lockClick)
                                }
                            }
                        }

                    } else {
                        Toast.makeText(
                            requireContext(), response.message + " (code ${response.status})",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                } catch (e: Exception) {
                    // Any exception from the request, including HTTP and parse errors, turns into
                    // a toast through httpErrorToDesc instead of crashing the coroutine.
                    Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                } finally {
                    dialog.dismiss()
                }
            }
        }

        override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Matches the request code used in checkPermission. Only grantResults[0], the
            // coarse-location entry in the requested order, decides whether to go on.
            if (requestCode == 200) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBleEnable()
                } else {
                    Toast.makeText(requireContext(), "需要定位权限才能扫描蓝牙锁", Toast.LENGTH_SHORT).show()
                }
            }
        }
        /**
         * Code 300 with RESULT_OK runs checkPermission again, so the list loads once Bluetooth is
         * on. Any other result sets bleDeclined so later resumes skip the prompt. Code 400 with
         * RESULT_OK also restarts the check, and other results for 400 are ignored.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 300) {
                if (resultCode == Activity.RESULT_OK) {
                    checkPermission()
                } else {
                    bleDeclined = true
                    Toast.makeText(requireContext(), "蓝牙未启动", Toast.LENGTH_SHORT).show()
                }
            } else if (requestCode == 400) {
                if (resultCode == Activity.RESULT_OK) {
                    checkPermission()
                }
            }
        }
    }
}
