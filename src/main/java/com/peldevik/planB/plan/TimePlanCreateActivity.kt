/*
 * Starts a screen for creating a timed plan and builds its Compose form. The start helper packs
 * the create type, lock type, lock use and Bluetooth lock into Intent extras, and onCreate reads
 * them back with defaults. onCreate also parses the plan tips JSON stored in shared preferences
 * and passes it, with the extras, to TimeModeCreateUi. That composable fills a TimeCreateRequest
 * from the create type and lock use, and holds the validation error and frequency states. It
 * fetches the star friends list once, then gives the request and all states to
 * TimeModeCreateUiContent inside a Scaffold with a snackbar host.
 */
package com.peldevik.planB.plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.ui.plan.PlanConstant
import android.app.Activity
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.ImFriend
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager

//创建时间定时功能页面
class TimePlanCreateActivity : ComponentActivity() {
    companion object{
        private const val TAG: String = "TimePlanCreateActivity"
        /**
         * The extra keys must match the ones onCreate reads. A null bleLock is stored as a null
         * extra, so getStringExtra returns null for it.
         */
        fun start(
            context: Context,
            createTye: String,
            lockType: Int,
            lockUse: String,
            bleLock: String?
        ){
            val intent = Intent(context, TimePlanCreateActivity::class.java)
            intent.putExtra("create_type", createTye)
            intent.putExtra(
                "lock_type",
                lockType
            )
            intent.putExtra(
                "lock_use",
                lockUse
            )
            intent.putExtra(
                "ble_lock",
                bleLock
            )
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取传进来的参数
        val createType = intent.getStringExtra("create_type") ?: "self"
        val lockType = intent.getIntExtra(
            "lock_type",
            PlanConstant.typeLockPicture)
        val lockUse = intent.getStringExtra("lock_use") ?: "1"
        val bleLock = intent.getStringExtra("ble_lock")
        //获取计划页面提示的内容
        val json = JsonParser().parse(getSharedPreferences("sp_plan_tips", MODE_PRIVATE).getString("plan_tips", "{}"))
        val jsonObj = json as JsonObject
        setContent {
            TimeModeCreateUi(this, createType, lockType, lockUse, bleLock, jsonObj)
        }
    }
}

/**
 * Builds the request and the state holders, starts the friends load, and renders the form;
 * planInfo supplies the text for tips and option labels.
 */
@Composable
fun TimeModeCreateUi(activity: Activity, createType: String, lockType: Int, lockUse: String, bltAddress: String?, planInfo: JsonObject) {
// 基础信息及模式设置
var errorTips = planInfo["CTP_A_T_3"].asString ?: "有必填内容未设置"
// Lock use "2" marks the current user as lock admin for the form.
val lockAdmin = lockUse == "2"
// Example: createType "remote" with lockUse "1" gives createUserRole "1", planUser set to the
// current user id, manager left unset, planModel "2", safeLock "1" and unlockRole "1".
val request = TimeCreateRequest().apply {
    planType = "2"
    endCountDown = "2"
    // 创建者
    createUser = UserManager.user?.userId ?: ""

    // In self mode the current user is both manager and plan user, with role "2" and model "1".
    if (createType == "self") {
        manager = UserManager.user?.userId ?: ""
        createUserRole = "2"
        planModel = "1"
        planUser = UserManager.user?.userId ?: ""
    } else {
        createUserRole = lockUse
        // For remote and other non-self types, lock use decides the current user's place: "1"
        // makes them the plan user, and any other value makes them the manager.
        if (createUserRole == "1") {
            planUser = UserManager.user?.userId ?: ""
        } else {
            manager = UserManager.user?.userId ?: ""
        }

        // Any create type other than "self" and "remote" maps to model "3".
        if (createType == "remote") {
            planModel = "2"
        } else {
            planModel = "3"
        }
    }

    // 计划状态默认启动
    planStoreFlag = "0"
    // 倒计时显示默认显示
    showTimeType = "1"
    // 展示（内容）默认展示
    showType = "1"
    // 展示（惩罚）底层默认不展示
    showPunish = "0"
    // 计划专属 临时开锁次数 默认不允许
    temporaryUnlock = "0"
    // 道具默认可以使用
    propFlag = "1"
    // 道具次数默认 1
    propNum = 1

    if (createType != "self") {
        // 安全锁模式
        safeLock = "1"
    } else {
        // 自锁模式
        safeLock = "0"
    }
    // 锁定码
    codeType = lockType.toString()
    // 解锁者角色
    unlockRole = if (createType != "self") "1" else "2"
    // 蓝牙地址
    this.bltAddress = bltAddress
}

    // 时长选择，每次重组重置为 1
    val durationSelected = mutableIntStateOf(1)
    // 频率错误提示
    val frequencyError = remember { mutableStateOf<String?>(null) }
    // 验证规则
    val intervalMinError = remember { mutableStateOf<String?>(null) }
    // These error holders are remembered across recompositions, and null means the field currently
    // has no error.
    val intervalMaxError = remember { mutableStateOf<String?>(null) }
    val intervalFixedError = remember { mutableStateOf<String?>(null) }
    val temporaryUnlockError = remember { mutableStateOf<String?>(null) }
    val overtimeError = remember { mutableStateOf<String?>(null) }
    // 好友
    val friendError = remember { mutableStateOf<String?>(null) }
    // 频率设置
    val frequencyEnable = remember { mutableStateOf(true) }
    // The three frequency option labels come from the CTP_B_7 to CTP_B_9 entries of the tips JSON.
    val frequencyOption1 = remember { mutableStateOf(planInfo["CTP_B_7"].asString) }
    val frequencyOption2 = remember { mutableStateOf(planInfo["CTP_B_8"].asString) }
    val frequencyOption3 = remember { mutableStateOf(planInfo["CTP_B_9"].asString) }
    // 朋友列表
    val friends = remember { mutableStateOf(emptyList<ImFriend>()) }
    // 加载中
    val isLoading = remember { mutableStateOf(false) }
    // The Unit key makes this run once when the composable enters composition. On failure the
    // stack trace is printed and friends stays an empty list, and finally always clears the
    // loading flag.
    LaunchedEffect(Unit) {
        isLoading.value = true
        try {
            val service = RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
            // When no user is logged in, the request is sent with an empty user id.
            val response = service.queryStarFriends(LetterRequest(UserManager.user?.userId ?: ""))
            friends.value = response.data ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            isLoading.value = false
        }
    }

    MyApplicationTheme(false, false) {
        // Remembered here so that the Scaffold's snackbar host and the form content share the same
        // host state.
        val snackbarHostState = remember { SnackbarHostState() }
        // The content lambda calls the function returned by TimeModeCreateUiContent with
        // innerPadding. That content receives the request and the mutable state holders, so it can
        // change them directly.
        Scaffold (
            modifier = Modifier,
            topBar = {
                PlanBarContent(activity)
            },
            snackbarHost = {
                SnackbarContent(snackbarHostState)
            },
            containerColor = Color(0xFFF9F9F9)
        ) { innerPadding ->
            TimeModeCreateUiContent(
                planInfo = planInfo,
                hostState = snackbarHostState,
                request = request,
                admin = lockAdmin,
                createType = createType,
                lockType = lockType,

                intervalMinError = intervalMinError,
                intervalMaxError = intervalMaxError,
                intervalFixedError = intervalFixedError,
                durationSelectedIndex = durationSelected,
                frequencyEnable = frequencyEnable,
                frequencyError = frequencyError,

                frequencyOption1 = frequencyOption1,
                frequencyOption2 = frequencyOption2,
                frequencyOption3 = frequencyOption3,
                temporaryUnlockError = temporaryUnlockError,
                overtimeError = overtimeError,
                friendError = friendError,
                starFriends = friends,
                loading = isLoading,
                errorTips = errorTips,
                activity  = activity,
                lockUse = lockUse
            )(innerPadding)
        }
    }
}
