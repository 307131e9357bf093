/*
 * Shows a summary of one plan fetched from the server, and offers a force-unlock request when the
 * plan type and the manager's activity allow it. onViewCreated reads the admin flag and finds the
 * shared views. obtainPlanInfo runs a coroutine request and hands the returned PlanDetail to
 * showSummary, which fills the labels, caches the detail, and calls the subclass hooks
 * planTypeName and doView. The last-login label is gated on the user's VIP days and is redrawn
 * from the cached detail after a successful VIP purchase. Confirming force unlock sends a
 * callback-based request and refetches the plan on success.
 */
package com.peldevik.planB.ui.home.more

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.ui.profile.vip.VipAbout2Activity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 各类型计划总览
 */
abstract class AbsInfoFragment: Fragment(), View.OnClickListener {

    /**
     * The argument keys are read from arguments. REQ_CODE_BUY_VIP links the VIP screen started
     * from the last-login label to the check in onActivityResult.
     */
    companion object {
        const val TAG = "AbsInfoFragment"
        const val ARG_PARAM_PLAN_ID = "plan_id"
        const val ARG_PARAM_PAGE_ADMIN = "page_admin"
        private const val REQ_CODE_BUY_VIP = 2018
    }
    /**
     * Set in onViewCreated and false when there are no arguments. True means this viewer is shown
     * the player's last login; false means the manager's.
     */
    private var isAdmin: Boolean = false
    /**
     * These views stay null until onViewCreated, and every use is null-safe, so updates made
     * before then are skipped.
     */
    protected var loadView: View? = null
    protected var lastLoginTimeTextView: TextView? = null
    protected var forceUnlockTextView: TextView? = null
    /**
     * Formats the create, start and last-login timestamps, which are epoch milliseconds wrapped in
     * Date.
     */
    private val datetimeFormat = SimpleDateFormat("yyyy年MM月dd日 HH时mm分")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isAdmin = arguments?.getBoolean(ARG_PARAM_PAGE_ADMIN) ?: false

        loadView = view.findViewById(R.id.pb_loading)
        forceUnlockTextView = view.findViewById(R.id.tv_force_unlock)
        lastLoginTimeTextView = view.findViewById(R.id.tv_last_login_time)
        forceUnlockTextView?.setOnClickListener(this)
        // The label starts hidden; only obtainPlanInfo can make it visible.
        forceUnlockTextView?.visibility = View.GONE
    }

    /**
     * The loader shows for the whole request; the finally block hides it on success, error or
     * cancellation.
     */
    fun obtainPlanInfo() {
        loadView?.visibility = View.VISIBLE
        // lifecycleScope cancels this coroutine when the fragment is destroyed, which raises the
        // CancellationException handled below.
        lifecycleScope.launch {
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                // The plan id comes from arguments; if it is missing, null is sent as planId.
                val response = service.infoPlan(PlanCommonRequest(
                    null,
                    planId = arguments?.getString(ARG_PARAM_PLAN_ID)
                ))
                // A successful call can still carry a non-success status; in that case the
                // server's message and status are shown in a toast.
                if (response.status == HTTP_SUCCESS_CODE) {
                    val data = response.data
                    if (data  != null) {
                        showSummary(data)
                        // Code types "1" and "2" never show force unlock, whatever the manager's
                        // activity.
                        if(data.codeType == "1" || data.codeType == "2"){
                            forceUnlockTextView?.visibility = View.GONE
                        }else if(data.managerId == UserManager.user?.userId&&data.createUserRole == "1"){
                            forceUnlockTextView?.visibility = View.GONE
                        } else {
                            // 已申请强制开锁，或管理者超过3天未登录
                            if (data.forceUnlockFlag == "1" || System.currentTimeMillis() - (data.managerLastLoginDate ?: 0L) > 259200000) {
                                forceUnlockTextView?.visibility = View.VISIBLE
                                // The button is enabled unless playerForceEndFlag is "1" and no
                                // force unlock is pending. For example, forceUnlockFlag "1" keeps
                                // it enabled even when playerForceEndFlag is "1".
                                forceUnlockTextView?.isEnabled = (data.playerForceEndFlag != "1") || (data.forceUnlockFlag == "1")
                            } else {
                                forceUnlockTextView?.visibility = View.GONE
                            }
                        }
                    } else {
                        Toast.makeText(activity, "无数据", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(activity, "${response.message} (code ${response.status})", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Cancellation (the fragment destroyed mid-request) is no error to show.
                if (e is CancellationException) throw e
                // Other failures are turned into readable text by httpErrorToDesc.
                Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
            } finally {
                loadView?.visibility = View.GONE
            }
        }

    }

    /**
     * 计划摘要
     * @param participator PlanDetail?
     */
    private fun showSummary(participator: PlanDetail?) {
        // Cached so that onActivityResult can redraw the last-login label without another request.
        currentParticipator = participator

        view?.findViewById<TextView>(R.id.tv_plan_type)?.text = buildString{
            append("类型：")
            // codeType is parsed as an int and compared with typeLockBluetoothLock; any other
            // value, including null, is labelled as a password lock.
            append(if(participator?.codeType?.let(Integer::parseInt) == PlanConstant.typeLockBluetoothLock) "蓝牙锁" else "密码锁")
            // planModel "1" is a self-lock and "2" a remote lock; any other value, including null,
            // falls to the drifting-lock label.
            when(participator?.planModel){
                "1"->{
                    append("-自锁-")
                }
                "2"->{
                    append("-远程锁-")

                }
                else->{
                    append("-漂流锁-")

                }
            }
            // The subclass supplies the last part of the type label.
            append(planTypeName())
        }
        // The player counts as joined only once playerCode is non-null.
        view?.findViewById<TextView>(R.id.tv_participator)?.text = if (participator?.playerCode == null) "使用者：未加入" else "使用者：${participator.playerName}（${participator.playerCode}）"

        // Self-lock plans are checked first because they have no manager at all, even if
        // managerCode is set.
        view?.findViewById<TextView>(R.id.tv_manager)?.text =
            if(participator?.planModel =="1"){
                "管理者：无管理者"
            }else if (participator?.managerCode.isNullOrBlank()) {
                "管理者：未加入"
            } else "管理者：${participator?.managerName}（${participator?.managerCode}）"

        view?.findViewById<TextView>(R.id.tv_tv_time_create)?.text =
            if (participator?.createDate == null) "创建时间："
            else {
                val date = Date(participator.createDate!!)
                "创建时间：${datetimeFormat.format(date)}"
            }
        view?.findViewById<TextView>(R.id.tv_time_start)?.text =
            if (participator?.startDate == null) "开始时间：未开始"
            else {
                val date = Date(participator.startDate!!)
                "开始时间：${datetimeFormat.format(date)}"
            }

        // Reads the same argument as isAdmin. The title swaps so that a non-admin sees the
        // manager's login and an admin sees the player's.
        val pageAdmin = arguments?.getBoolean(ARG_PARAM_PAGE_ADMIN) ?: false
        view?.findViewById<TextView>(R.id.tv_last_login_time_title)?.text =if (!pageAdmin) "管理者上次登录：" else "使用者上次登录："

        showLastLoginTime(participator)

        // The subclass hook runs after the common labels above but before the level, prop,
        // offline-unlock and limit labels below are set.
        doView(participator)

       //方案等级
        view?.findViewById<TextView>(R.id.tv_level)?.text =
            when(participator?.planLevel){
                1->"模式：普通"
                else->"模式：长期"
            }

        //显示道具开锁数量
        view?.findViewById<TextView>(R.id.tv_prop)?.text =
            if(participator?.propFlag == "0"){
                "道具开锁：关闭"
            }else{
                "道具开锁：${participator?.propNum?:0}把钥匙"
            }
        //离线开锁
        view?.findViewById<TextView>(R.id.tv_unlock_offline)?.text =
            if(participator?.safeLock == "0"){
                "管理者离线开锁：关闭"
            }else{
                "管理者离线开锁：3天"
            }
        //计划最大时间
        view?.findViewById<TextView>(R.id.tv_limit_date)?.text =
            if(participator?.planLimitTimeFlag == "0"){
                "计划最大时间：关闭"
            }else{
                "计划最大时间：${participator?.planLimitTime?:0}天"
            }
    }

    /**
     * Sets the text, colour and click action of the last-login label. Each branch replaces the
     * listener, so a VIP click left over from an earlier render does not persist.
     */
    private fun showLastLoginTime(participator: PlanDetail?) {
        // 自锁
        if(participator?.planModel == "1"){
            lastLoginTimeTextView?.text = "无管理者"
            return
        }
        // The relevant counterpart is the manager for a non-admin viewer and the player for an
        // admin; the time is shown only if that id is present.
        if ((!isAdmin && !participator?.managerId.isNullOrBlank())
            || (isAdmin && !participator?.playerId.isNullOrBlank())
        ) {
            // A missing user counts as 0 VIP days, so the label is locked.
            if ((UserManager.user?.vipDays ?: 0) > 0) {
                lastLoginTimeTextView?.text = if (!isAdmin) {
                    if (participator?.managerId.isNullOrBlank()) "无管理者"
                    else {
                        // A counterpart with no recorded login time gets empty text.
                        if (participator?.managerLastLoginDate != null)
                            datetimeFormat.format(Date(participator.managerLastLoginDate!!))
                        else ""
                    }
                } else {
                    if (participator?.playerId.isNullOrBlank()) "无使用者"
                    else {
                        if (participator?.playerLastLoginDate != null)
                            datetimeFormat.format(Date(participator.playerLastLoginDate!!))
                        else ""
                    }
                }
                // The empty listener removes any VIP click set by an earlier locked render.
                lastLoginTimeTextView?.setTextColor(Color.BLACK)
                lastLoginTimeTextView?.setOnClickListener {
                }
            } else {
                lastLoginTimeTextView?.text = "开通会员可查看"
                // The locked state is highlighted, and tapping it opens the VIP screen whose
                // result is checked in onActivityResult.
                lastLoginTimeTextView?.setTextColor(Color.parseColor("#E2AD0E"))
                lastLoginTimeTextView?.setOnClickListener {
                    VipAbout2Activity.start(this, REQ_CODE_BUY_VIP)
                }
            }
        } else {
            lastLoginTimeTextView?.setTextColor(Color.BLACK)
            lastLoginTimeTextView?.setOnClickListener {
            }
            lastLoginTimeTextView?.text = if(!isAdmin)"无管理者" else "无使用者"
        }
    }

    /**
     * Appended to the end of the type label in showSummary.
     */
    abstract fun planTypeName(): String

    /**
     * Receives the same detail as showSummary, which may be null.
     */
    abstract fun doView(participator: PlanDetail?)

    /**
     * Written only by showSummary; stays null until a plan has loaded.
     */
    private var currentParticipator: PlanDetail? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the VIP screen redraws the label, using the cached detail; if no
        // plan has loaded yet, nothing happens.
        if (requestCode == REQ_CODE_BUY_VIP && resultCode == Activity.RESULT_OK) {
            currentParticipator?.let { showLastLoginTime(it)}
        }
    }

    /**
     * Only the force-unlock label is registered with this listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_force_unlock -> {
                // The request is sent only after the user confirms a warning about a 3-day wait
                // and a random 7–14 day freeze of the plan's Bluetooth devices.
                AlertDialog.Builder(requireContext())
                    .setMessage("申请强制开锁需等待3天，三天后自动开锁，但开锁后此计划中的蓝牙设备将随机冻结7-14天，期间无法使用")
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog?.dismiss()

                        // This shadows the confirm dialog, which was dismissed just above. Both
                        // network callbacks dismiss this progress dialog first, unless the fragment
                        // is gone by then (its window went with its activity).
                        val dialog = ProgressDialog.show(activity, "", "请求中", true)
                        // The request carries the plan id from arguments and the current user's
                        // id.
                        RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
                            .forceUnlock(PlanCommonRequest(
                                null,
                                arguments?.getString(ARG_PARAM_PLAN_ID),
                                UserManager.user?.userId,
                                null
                            )).enqueue(object: Callback<BaseResponse> {
                                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                    Log.e(TAG, "onFailure", t)
                                    if (!isAdded) return
                                    dialog.dismiss()
                                    Toast.makeText(activity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
                                }

                                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                    if (!isAdded) return
                                    dialog.dismiss()
                                    // Success needs both an HTTP success and a body status equal
                                    // to HTTP_SUCCESS_CODE. Only then is the plan refetched, so
                                    // the button's visibility and enabled state reflect the new
                                    // flags.
                                    if (response.isSuccessful) {
                                        val body = response.body()
                                        if (body != null && body.status == HTTP_SUCCESS_CODE) {
                                            obtainPlanInfo()
                                        } else {
                                            Toast.makeText(activity,  "${body?.message} (code ${body?.status})", Toast.LENGTH_LONG).show()
                                        }
                                    } else {
                                        Log.e(TAG, "onResponse failure ${response.code()}")
                                        // A non-2xx response shows only the HTTP code, since the
                                        // body is not read.
                                        Toast.makeText(activity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog?.dismiss()
                    }
                    .create().show()
            }
        }
    }
}
