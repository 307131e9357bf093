/*
 * Lets the user pick one of their bound Bluetooth locks and hands its MAC address, together with
 * the plan extras, to commitPlan. start packs the plan model, join type, share code, plan id and
 * lock-again flag into the Intent. onCreate reads the lock-again flag back and calls list().
 * list() fetches the locks from the server and feeds them into a spinner adapter, which the
 * selection dialog and onLockClick also use. When the user taps next, the selected lock is checked
 * with checkLockNeedSelect and its status. When a lock is being set again, only the plan's own
 * lock is listed.
 */
package com.peldevik.planB.ui.plan.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.forget.AbsCodeActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.ui.profile.bluetooth.lock.NewLockAddDialog
import com.peldevik.planB.user.BluetoothListRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

/**
 * 蓝牙锁上锁: 选择一把绑定的蓝牙锁, 用它加入/锁定计划
 */
class BluetoothLockCreateActivity : AbsCodeActivity(), View.OnClickListener,
    NewLockAddDialog.OnLockClickListener {

    companion object {
        fun start(
            context: Context,
            planModel: String,
            isFrom31: Boolean,
            planJoinType: Int,
            shareCode: String,
            planId: String?,
            lockAgain: Boolean
        ) {
            // onCreate reads only create_type and Extra_Lock_Again; onClick reads the remaining
            // extras again when it calls commitPlan.
            val intent = Intent(context, BluetoothLockCreateActivity::class.java)
            intent.putExtra("create_type", planModel)
            intent.putExtra("from_31", isFrom31)
            intent.putExtra(EXTRA_PLAN_JOIN_TYPE, planJoinType)
            intent.putExtra(Extra_Share_Code, shareCode)
            intent.putExtra(Extra_Plan_Id, planId)
            intent.putExtra(Extra_Lock_Again, lockAgain)
            context.startActivity(intent)
        }

        /**
         * 创建/加入计划时只能选用可用的锁 (状态 1 或 3); 重新上锁使用计划自己的锁
         */
        fun checkLockNeedSelect(createType: String, createPlan: Boolean): Boolean {
            // The status check is skipped only when a plan is being re-locked with createType
            // "self". For example, createPlan=false and "self" gives false, so any status is
            // accepted, while createPlan=false and "group" gives true.
            return createPlan || createType != "self"
        }
    }

    /**
     * This list is replaced on each successful list() call and stays empty until then. The spinner
     * adapter, the selection dialog and the indexOf in onLockClick all read it.
     */
    private var locks: List<BluetoothLock> = listOf()
    private var lockSpinner: Spinner? = null
    /**
     * These defaults hold until onCreate overwrites them from the Intent.
     */
    private var createType = "self"
    private var createPlan = true

    override fun getLayoutId(): Int = R.layout.activity_bluetooth_lock_create

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("上锁")
        createType = intent.getStringExtra("create_type") ?: "self"
        // createPlan is the inverse of the lock-again extra. When the extra is missing, it
        // defaults to false, so createPlan is true.
        createPlan = !intent.getBooleanExtra(Extra_Lock_Again, false)
        lockSpinner = findViewById(R.id.sp_ble_lock)
        list()
    }

    private fun list() {
        // The coroutine is tied to the activity's lifecycle. The finally block hides the loading
        // dialog whether the request succeeds, gets a non-success status or throws.
        lifecycleScope.launch {
            val dialog = showLoading()
            try {
                // 重新上锁时只列出计划自己的锁
                val response = RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
                    .lockList(BluetoothListRequest(if (createPlan) null else intent.getStringExtra(Extra_Plan_Id), UserManager.user?.userId))
                // On a non-success status, the server's message and code are shown and the
                // previous locks and adapter are kept.
                if (response.status == HTTP_SUCCESS_CODE) {
                    // Null data counts as an empty list, so the spinner still gets an adapter and
                    // the "no locks" tip appears.
                    locks = response.data ?: emptyList()
                    lockSpinner?.adapter = LockItemAdapter(this@BluetoothLockCreateActivity, createType, createPlan, locks)
                    if (locks.isEmpty()) showTips("暂无绑定的蓝牙锁")
                } else {
                    showTips("${response.message} (code ${response.status})")
                }
            } catch (e: Exception) {
                showTips(httpErrorToDesc(e))
            } finally {
                hideLoading(dialog)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The dialog gets whatever locks holds at this moment. Before list() succeeds, that is
            // an empty list.
            R.id.tv_select_lock -> BluetoothLockSelectDialog(locks).show(supportFragmentManager, "d_lock_select")
            R.id.tv_next -> {
                // The cast gives null when the spinner has no selection, for example when the list
                // is empty.
                val lock = lockSpinner?.selectedItem as? BluetoothLock
                if (lock == null) {
                    showTips("请先选择蓝牙锁")
                } else if (checkLockNeedSelect(createType, createPlan) && !arrayOf("1", "3").contains(lock.status)) {
                    showTips("当前设备不可用，请重新选择")
                } else {
                    // The lock-again flag is read again from the Intent rather than taken from
                    // createPlan. Only the chosen lock's MAC address is passed on.
                    commitPlan(
                        this,
                        intent.getIntExtra(EXTRA_PLAN_JOIN_TYPE, 0),
                        intent.getBooleanExtra(Extra_Lock_Again, false),
                        intent.getStringExtra(Extra_Share_Code),
                        lock.mac,
                        intent.getStringExtra(Extra_Plan_Id)
                    )
                }
            }
        }
    }

    override fun onLockClick(lockClick: BluetoothLock) {
        // The clicked lock has to be found in locks for the spinner to move to it. The dialog was
        // built from that same list.
        lockSpinner?.setSelection(locks.indexOf(lockClick))
        (supportFragmentManager.findFragmentByTag("d_lock_select") as? DialogFragment)?.dismiss()
    }

    /**
     * Returning true without calling super or inflating a menu leaves the options menu empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
