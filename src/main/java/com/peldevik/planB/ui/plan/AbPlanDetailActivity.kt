/*
 * Shows a plan's settings on a detail screen and acts on its single action button, as an abstract
 * base whose subclasses supply the plan name, an optional ready-made detail and the create call.
 * onCreate reads the launch extras into createType, from and onlyShow first, then either uses
 * queryDetail() or fetches the plan from the server, and both paths end in init(), which fills the
 * views. The fields detail, shareCode, planId, createType, from and codeType are shared state:
 * onClick reads them later to choose between creating, joining or opening a follow-up screen.
 */
package com.peldevik.planB.ui.plan

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.common.UserProfile
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.plan.lock.BluetoothLockCreateActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.plan.share.SharePlanNumberActivity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.ImageManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * 计划详情
 */
abstract class AbPlanDetailActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {

        private const val TAG = "AbPlanDetailActivity"

        const val extra_plan = "extra_plan"

        const val extra_from = "extra_from"

        /**
         * 总分钟 -> 不足一天时XX小时XX分钟，否则XX天XX小时
         */
        fun toReadableShortTime(totalMinute: Int): String {
            // Integer division drops the remainder at each step. For 1500 minutes, day = 1, hour =
            // (1500 - 1440) / 60 = 1 and minute = 0, giving "1天1小时". For 125 minutes, day is 0, so
            // the result is "2小时5分钟".
            val day = totalMinute / 24 / 60
            val hour = (totalMinute - day * 60 * 24) / 60
            val minute = totalMinute - day * 60 * 24 - hour * 60
            if (day == 0) {
                return "${hour}小时${minute}分钟"
            } else {
                return "${day}天${hour}小时"
            }
        }

        /**
         * 总分钟 -> XX天XX小时XX分钟
         */
        fun toReadableTime(totalMinute: Int): String {
            // The split is the same as toReadableShortTime, but all three parts are always
            // printed. For example, 1500 gives "1天1小时0分钟".
            val day = totalMinute / 24 / 60
            val hour = (totalMinute - day * 60 * 24) / 60
            val minute = totalMinute - day * 60 * 24 - hour * 60
            return "${day}天${hour}小时${minute}分钟"
        }

        /**
         * 总小时 -> XX天XX小时
         */
        fun toDayHourTime(totalHour: Int): String {
            // For 50 hours, day = 2 and hour = 2, giving "2天2小时".
            val day = totalHour / 24
            val hour = totalHour - day * 24
            return "${day}天${hour}小时"
        }

        /**
         * 总分钟 -> XX小时XX分钟
         */
        fun toHourMinuteTime(totalMinute: Int): String {
            // For 135 minutes, hour = 2 and minute = 15, giving "2小时15分钟".
            val hour = totalMinute / 60
            val minute = totalMinute - hour * 60
            return "${hour}小时${minute}分钟"
        }

    }

    protected abstract fun queryPlanName(): String
    /**
     * It defaults to "1" and is never reassigned in this class. onClick compares it, not
     * detail.codeType, when choosing the next screen.
     */
    protected var codeType: String? = "1"
    abstract fun queryDetail(): PlanDetail?

    protected var createType: String = "self"

    /**
     * When true, the action button is hidden, so onClick's tv_next branch cannot be reached from
     * it.
     */
    protected var onlyShow = false // 详情页展示并不创建
    /**
     * Read from extra_from. Its values select the avatar source in init, the button label and the
     * branch taken in onClick.
     */
    protected var from = 0

    protected var startTextView: TextView? = null

    /**
     * Only filled when no detail comes from queryDetail. Otherwise it stays "", and the fetch
     * request is the only reader here.
     */
    protected var planId: String = ""
    protected var shareCode: String = ""
    protected var detail: PlanDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startTextView = findViewById(R.id.tv_next)
        onlyShow = intent?.getBooleanExtra("only_show", false) ?: false
        from = intent.getIntExtra(extra_from, 0)


        // From values 11 and 12 label the button "完成". Any other value labels it "加入".
        if (onlyShow) {
            startTextView?.visibility = View.GONE
        } else {
            if (from == 11 || from == 12) {
                startTextView?.text = "完成"
            } else {
                startTextView?.text = "加入"
            }
            startTextView?.visibility = View.VISIBLE
        }

        createType = intent.getStringExtra("create_type") ?: "self"
        detail = queryDetail()

        // The friend name overrides managerName or playerName before init runs. That is why it
        // shows up in the safe-mode line, which reads the same field selected by createUserRole. A
        // null detail makes this a no-op.
        intent.getStringExtra("friend_name")?.takeIf { it.isNotBlank() }?.let { name ->
            if (detail?.createUserRole == "1") {
                detail?.managerName = name
            } else {
                detail?.playerName = name
            }
        }

        // With a local detail, the share code comes from it. Without one, planId and the share
        // code come from the intent, and the screen stays empty until obtainPlanInfo finishes.
        detail?.let { d ->
            shareCode = d.planShareCode ?: ""
            init(d)
        } ?: run {
            planId = intent.getStringExtra("extra_plan_id") ?: ""
            shareCode = intent.getStringExtra("extra_card_create_share_code") ?: ""
            obtainPlanInfo(shareCode)
        }
    }

    private fun obtainPlanInfo(shareCodeId: String) {
        lifecycleScope.launch {
            // The dialog cannot be cancelled and is dismissed in finally, so it closes on success,
            // on a server error and on an exception alike.
            val progressDialog = ProgressDialog.show(this@AbPlanDetailActivity, "", "请求中", true)
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                val response = service.infoPlan(PlanCommonRequest(shareCodeId, planId))
                // On success with a null body, detail stays null and init is never called. A later
                // join then sends a null planCode.
                if (response.status == HTTP_SUCCESS_CODE) {
                    response.data?.let {
                        detail = it
                        init(it)
                    } ?: run {
                        Toast.makeText(this@AbPlanDetailActivity, "无数据", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(
                        this@AbPlanDetailActivity,
                        "${response.message} (code ${response.status})",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@AbPlanDetailActivity,
                    httpErrorToDesc(e),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Open so subclasses can extend the view binding. It reads from and createType, so onCreate
     * must set them before calling it.
     */
    protected open fun init(detail: PlanDetail) {
        // 自己或他人信息
        val user = when (from) {
            11, 12 -> {
                ImageManager.load(this, UserManager.user?.headImg ?: "", findViewById(R.id.iv_admin_avatar), 10f)
                UserManager.user
            }

            21 -> {
                ImageManager.load(this, detail.planUserInfo?.headImg ?: "", findViewById(R.id.iv_admin_avatar), 10f)
                detail.planUserInfo
            }

            22, 31 -> {
                ImageManager.load(this, detail.managerHeadImg ?: "", findViewById(R.id.iv_admin_avatar), 10f)
                detail.managerUserInfo
            }

            else -> {
                null
            }
        }

        // 用户信息
        findViewById<ComposeView>(R.id.cv_profile).setContent {
            UserProfile(
                modifier = Modifier.padding(start = 6.dp),
                name = user?.userName ?: "",
                isVip = (user?.vipDays ?: 0) > 0,
                vipIcon = when (user?.vipLogo) {
                    // A vipLogo of exactly 1 picks the lock icon. Any other value, including null,
                    // picks the crown.
                    1 -> R.drawable.ic_vip_lock
                    else -> R.drawable.ic_vip_crown
                },
                blt = false,
                gender = user?.gender,
                age = user?.age ?: 0,
                role = user?.role,
                sexOrientation = user?.sexOrientation,
            )
        }

        // No locale or time zone is passed, so the device defaults apply.
        val format = SimpleDateFormat("yyyy年MM月dd日HH时mm分")
        val model = when (detail.planModel) {
            "1" -> "自锁"
            "2" -> "远程锁"
            else -> "漂流锁"
        }

        // A null codeType never equals the Bluetooth constant, so it is labelled 密码锁.
        findViewById<TextView>(R.id.tv_plan_type).text =
            "计划类型：$model-${queryPlanName()}（${if(detail.codeType?.toInt() == PlanConstant.typeLockBluetoothLock)"蓝牙锁" else "密码锁"}）"
        // A missing createDate falls back to the current time rather than leaving the field blank.
        val timeStamp = detail.createDate ?: System.currentTimeMillis()
        val date = Date(timeStamp)
        findViewById<TextView>(R.id.tv_plan_create_time).text =
            "创建时间：" + format.format(date)
        findViewById<TextView>(R.id.tv_plan_status).text =
            "计划状态：" + if (detail.createUserRole == "1") "待管理者加入" else "待使用者加入"
        // 临时开锁条件
        if (detail.temporaryUnlock == "1") {
            // The limit rate is divided by 3600 before being treated as hours: 90000 gives 25,
            // which prints "1天1小时". The punish time is divided by 60 before being treated as
            // minutes: 7200 gives "2小时0分钟". An unknown unlockType leaves the condition empty after
            // the label.
            findViewById<TextView>(R.id.tv_unlock_condition).text =
                "临时开锁条件：" + if (detail.unlockType == PlanConstant.TYPE_LIMIT_UNLOCK_FREQUENCY) {
                    "限制频率（${toDayHourTime((detail.unlockLimitRate ?: 0) / 3600)}）"
                } else if (detail.unlockType == PlanConstant.TYPE_LIMIT_UNLOCK_COUNT) {
                    "限制次数（${detail.unlockLimitTimes ?: 0}次）"
                } else ""
            // 超时惩罚
            findViewById<TextView>(R.id.tv_unlock_punishment).text =
                "超时惩罚：" + if (detail.unlockPunish == "1") {
                    "（${toHourMinuteTime((detail.unlockTime ?: 0) / 60)}）"
                } else {
                    // Any unlockPunish value other than "1" or "0" prints the bare label.
                    if (detail.unlockPunish == "0") "关闭" else ""
                }
            // 抵押钥匙
            findViewById<TextView>(R.id.tv_unlock_key).text =
                "抵押钥匙：" + if (detail.unlockPropFlag == "1") {
                    "${detail.unlockPropNum}把钥匙"
                } else "关闭"
        } else {
            findViewById<TextView>(R.id.tv_unlock_condition).text = "临时开锁条件：关闭"
            // 超时惩罚
            findViewById<TextView>(R.id.tv_unlock_punishment).text = "超时惩罚：关闭"
            // 抵押钥匙
            findViewById<TextView>(R.id.tv_unlock_key).text = "抵押钥匙：关闭"
        }

        // 开锁权限
        findViewById<TextView>(R.id.tv_unlock_authority).text =
            "开锁权限：" + if (createType == "self") "使用者" else { if (detail.unlockRole == "1") "管理者" else "双方均可" }

        // 安全模式
        val mode = detail.planLevel ?: 1
        // The same role flag decides both the status text and which name is shown here.
        val distinct = if (detail.createUserRole == "1") detail.managerName else detail.playerName
        // The name suffix is attached only in the long-term branch. When mode is 1 the text is
        // just "模式：普通", and a null planLevel counts as 1.
        findViewById<TextView>(R.id.tv_safe_mode).text =
            if (mode == 1) "模式：普通" else "模式：长期" + if (distinct != null) "（用户${distinct}）" else ""

        // 道具开锁
        findViewById<TextView>(R.id.tv_safe_prop).text =
            "道具开锁：" + if (detail.propFlag == "1" && detail.propNum != null) "${detail.propNum}把钥匙" else "关闭"
        // 计划最长时间
        findViewById<TextView>(R.id.tv_safe_max_time).text =
            "计划最长时间：" + if (detail.planLimitTimeFlag == "1" && detail.planLimitTime != null) "${detail.planLimitTime}天" else "关闭"
        // 管理者离线开锁
        findViewById<TextView>(R.id.tv_safe_offline).apply {
            // The line is shown only for non-self plans. safeLock "1" always displays a fixed 3
            // days; otherwise it shows 关闭.
            if (createType != "self") {
                var adminDays: Int? = null
                if (detail.safeLock == "1") {
                    adminDays = 3 // 3天
                }
                this.text = if (adminDays != null) {
                    "管理者离线开锁：$adminDays" + "天"
                } else {
                    "管理者离线开锁：关闭"
                }
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }
    }

    /**
     * It is awaited from onClick on the main coroutine scope. Any exception is caught there and
     * shown through showTips.
     */
    protected abstract suspend fun createPlan(): PlanCreateResponse

    /**
     * Only taps on R.id.tv_next do anything. Every path first branches on createType, then on
     * from.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next -> {
                // A success opens MainActivity without a tab index. A non-success status shows the
                // server message, or 未知错误 when there is none.
                if (createType == "self") { // 直接创建
                    lifecycleScope.launch {
                        val dialog = ProgressDialog.show(this@AbPlanDetailActivity, "创建中", "")
                        try {
                            val response = createPlan()
                            if (response.status != HTTP_SUCCESS_CODE) {
                                showTips(response.message ?: "未知错误")
                            } else {
                                MainActivity.start(this@AbPlanDetailActivity, true)
                            }
                        } catch (e: Exception) {
                            showTips(httpErrorToDesc(e))
                        } finally {
                            dialog.dismiss()
                        }
                    }
                } else { // 收到邀请使用
                    // The join uses the current user's id, or "" when nobody is logged in,
                    // together with shareCode and the plan's planCode.
                    if (from == 21) { // 使用者直接加入计划
                        // This dialog is shown before the coroutine starts, unlike the other
                        // branches, and is still dismissed in its finally block.
                        val progressDialog = ProgressDialog.show(this@AbPlanDetailActivity, "", "请求中", true)
                        lifecycleScope.launch {
                            try {
                                val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                                val response =
                                    service.joinPlan(
                                        JoinFragment.JoinRequest(
                                            UserManager.user?.userId ?: "",
                                            shareCode,
                                            detail?.planCode
                                        )
                                    )

                                if (response.status == HTTP_SUCCESS_CODE) {
                                    Toast.makeText(this@AbPlanDetailActivity, "加入成功", Toast.LENGTH_SHORT).show()
                                    // A successful join opens MainActivity on tab 1.
                                    MainActivity.start(this@AbPlanDetailActivity, true, tabIndex = 1)
                                } else {
                                    Toast.makeText(
                                        this@AbPlanDetailActivity,
                                        "${response.message} (code ${response.status})",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this@AbPlanDetailActivity,
                                    httpErrorToDesc(e),
                                    Toast.LENGTH_LONG
                                ).show()
                            } finally {
                                progressDialog.dismiss()
                            }
                        }
                    } else if (from == 22 || from == 31) { // 管理者确认加入 || 使用者确认加入
                        // The field codeType decides the follow-up screen. Password locks go to
                        // RandomNumberActivity, Bluetooth locks to BluetoothLockCreateActivity,
                        // and anything else to PictureTakeActivity. Each receives 2 when from is
                        // 31 and 3 otherwise, plus shareCode and the plan id.
                        when (codeType) {
                            PlanConstant.typeLockPassword.toString() ->
                                RandomNumberActivity.start(this,
                                    if (from == 31) 2 else 3,
                                    shareCode,
                                    false,
                                    detail?.planId
                                )

                            PlanConstant.typeLockBluetoothLock.toString() -> {
                                // Plan model "1" maps to self and "2" to remote. Every other
                                // value, including null, maps to random.
                                val planModel = when (detail?.planModel) {
                                    "1" -> "self"
                                    "2" -> "remote"
                                    else -> "random"
                                }

                                BluetoothLockCreateActivity.start(
                                    this,
                                    planModel,
                                    from == 31,
                                    if (from == 31) 2 else 3,
                                    shareCode,
                                    detail?.planId,
                                    false,
                                )
                            }

                            else -> PictureTakeActivity.start(this,
                                if (from == 31) 2 else 3,
                                shareCode,
                                false,
                                detail?.planId
                            )
                        }
                    } else {
                        // This branch covers non-self plans whose from is not 21, 22 or 31. The
                        // plan is created through the subclass just as in the self path.
                        lifecycleScope.launch {
                            val dialog = ProgressDialog.show(this@AbPlanDetailActivity, "创建中", "")
                            try {
                                val response = createPlan()

                                if (response.status != HTTP_SUCCESS_CODE) {
                                    showTips(response.message ?: "未知错误")
                                } else {
                                    Toast.makeText(this@AbPlanDetailActivity, "创建成功", Toast.LENGTH_LONG).show()
                                    // MainActivity gets tabIndex 0 only when this screen was
                                    // opened with from 11. All other sources pass 1.
                                    MainActivity.start(this@AbPlanDetailActivity, true,
                                        tabIndex = if (from == 11) 0 else 1)
                                    // 远程锁: 把计划码分享给对方加入
                                    val user = UserManager.user
                                    // The share screen opens only when createType is "remote" and
                                    // the response carries a share code. It is started after
                                    // MainActivity. A non-numeric codeType is sent as 0.
                                    response.data?.shareCode?.takeIf { createType == "remote" }?.let {
                                        SharePlanNumberActivity.start(this@AbPlanDetailActivity, it,
                                            user?.userName ?: "", user?.headImg ?: "", (user?.vipDays ?: 0) > 0,
                                            queryPlanName(), codeType?.toIntOrNull() ?: 0, if (from == 11) 0 else 1)
                                    }
                                }
                            } catch (e: Exception) {
                                showTips(httpErrorToDesc(e))
                            } finally {
                                dialog.dismiss()
                            }
                        }
                    }
                }
            }
        }
    }
}
