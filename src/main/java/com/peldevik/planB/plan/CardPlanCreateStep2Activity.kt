/*
 * Collects the second step of a card plan's settings on one scrolling Compose screen, then opens
 * the detail screen with the filled-in request. The activity reads the step-one CardCreateRequest,
 * a tips JSON object stored in shared preferences, the create type and a from code, and hands them
 * all to CardModeCreateStep2Ui. That composable writes every user choice straight into the same
 * mutable request object, so the request is the shared state between sections. Compose state holds
 * only what the UI shows, plus error texts. Tapping the finish button checks the required fields
 * and either marks the missing ones or passes the request on.
 */
package com.peldevik.planB.plan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.peldevik.planB.ui.common.PlanFilledButton
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.ImFriend
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager
import kotlinx.coroutines.launch

/**
 * Hosts the second creation step; everything it knows comes from the intent that start builds.
 */
class CardPlanCreateStep2Activity : ComponentActivity() {

    companion object {
        /**
         * The extra keys written here must match the ones onCreate reads back, since onCreate
         * looks them up by the same literal strings.
         */
        fun start(activity: Activity, createTye: String, request: CardCreateRequest, from: Int) {
            val intent = Intent(activity, CardPlanCreateStep2Activity::class.java)
            intent.putExtra("create_type", createTye)
            intent.putExtra("card_request_step_1", request)
            intent.putExtra("extra_from", from)
            activity.startActivity(intent)
        }
    }

    /**
     * Prepares the request and tips before composition so the composable receives ready objects
     * and only has to render and mutate them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The step-one request is required: the non-null assertion throws if the extra is missing
        // or is not a CardCreateRequest.
        val request = intent.getParcelableExtra<CardCreateRequest>("card_request_step_1")!!
        // Admin is judged from the role as it arrived from step one, before the composable
        // rewrites createUserRole for self plans.
        val admin = request.createUserRole == "2"
        // For an admin creator, all four card permissions start as "1"; the admin authority
        // section can later overwrite them for non-self plans.
        if (admin) {
            request.frozenPumpCard = "1"
            request.changeCard = "1"
            request.restartCard = "1"
            request.addPumpCard = "1"
        }

        // With nothing saved, the default "{}" parses to an empty object, yet every later lookup
        // calls asString, so each key used below must exist in the stored JSON.
        val planTips = getSharedPreferences("sp_plan_tips", MODE_PRIVATE)
            .getString("plan_tips", "{}")
        val planInfo = JsonParser().parse(planTips) as JsonObject
        // A missing create type falls back to "self", which drives the role, unlock and safety
        // defaults below.
        val createType = intent.getStringExtra("create_type") ?: "self"
        // A missing from code becomes 0; it is only passed through to the detail screen.
        val from = intent.getIntExtra("extra_from", 0)
        setContent {
            MyApplicationTheme(false, false) {
                val snackBarHostState = remember { SnackbarHostState() }
                Scaffold(
                    modifier = Modifier,
                    topBar = {
                        PlanBar(
                            title = "创建卡牌计划",
                            onBack = { finish() }
                        )
                    },
                    snackbarHost = { SnackbarHost(hostState = snackBarHostState) },
                    containerColor = Color(0xFFF9F9F9)
                ) {
                    // The admin flag is passed as the isSingle parameter, which picks single or
                    // multi tip keys in the unlock and safety sections.
                    CardModeCreateStep2Ui(
                        this,
                        createType,
                        it,
                        request,
                        admin,
                        snackBarHostState,
                        planInfo,
                        from
                    )
                }
            }
        }
    }
}

/**
 * 卡组计划创建第二步：显示方式、临时解锁、安全设置、管理权限与锁类型
 */
@Composable
fun CardModeCreateStep2Ui(
    activity: Activity,
    createType: String,
    innerPadding: PaddingValues,
    request: CardCreateRequest,
    isSingle: Boolean,
    hostState: SnackbarHostState,
    planInfo: JsonObject,
    from: Int
) {
    // Each of these error texts is set to the required tip by the finish button and cleared when
    // the user enters a value for that field.
    val showTypeRateText = remember { mutableStateOf<String?>(null) }

    val unlockRateText = remember { mutableStateOf<String?>(null) }
    val unlockTimeText = remember { mutableStateOf<String?>(null) }

    // These frequency labels start from the tips JSON and become "-" while the "do not show"
    // display option is selected.
    val frequencyEnable = remember { mutableStateOf(true) }
    val frequencyOption1 = remember { mutableStateOf(planInfo["CCPS_A_7"].asString) }
    val frequencyOption2 = remember { mutableStateOf(planInfo["CCPS_A_8"].asString) }
    val frequencyOption3 = remember { mutableStateOf(planInfo["CCPS_A_9"].asString) }

    // The starred friend list feeds the safety section's friend picker; loading is also passed to
    // checkLtsPlanLevel.
    val starFriends = remember { mutableStateOf<List<ImFriend>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }

    // 初始化时获取星标好友数据
    LaunchedEffect(Unit) {
        // Loading is raised before the request and lowered in finally, so it drops whether the
        // call succeeds or throws.
        loading.value = true
        try {
            val api = RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
            // With no logged-in user the query is sent with an empty user id.
            val resp = api.queryStarFriends(LetterRequest(UserManager.user?.userId ?: ""))
            // A null data field is stored as an empty list; a thrown error only prints its stack
            // trace and leaves the list empty.
            starFriends.value = resp.data ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            loading.value = false
        }
    }


    // 自己创建时，自己既是管理者也是执行者
    val isSelf = createType == "self"

    // This block runs once per screen (remember), so a later choice (e.g. the unlock role) is not
    // rewritten on recomposition. A missing user is written as an empty id.
    remember(request) {
    // Self plans: the current user is both manager and plan user, the role is forced to "2" and
    // the plan model is "1".
    if(isSelf){
        request.manager = UserManager.user?.userId ?: ""
        request.createUserRole = "2"
        request.planModel = "1"
        request.planUser = UserManager.user?.userId ?: ""
    }else{
        // Otherwise the current user fills whichever side their role names; the other side is
        // filled later by the friend picker.
        if(request.createUserRole == "1"){//自己是被监督人
            request.planUser = UserManager.user?.userId ?: ""
        }else{//自己是管理者
            request.manager = UserManager.user?.userId ?: ""
        }
        // Plan model: "remote" gives "2", and any other non-self type, such as "random", gives
        // "3".
        request.planModel = if(createType == "remote") "2" else "3"
    }

    // Like the role block above, this runs once. Self plans always use "2"; all
    // other types start from "1".
    if (createType == "self") {
        // Self plans unlock by role "2"; onUnlockRoleChanged keeps that value for self plans.
        request.unlockRole = "2"
    } else {
        request.unlockRole = "1"
    }
    }

    // Set when a non-self plan above level 1 has no friend chosen; cleared when level 1 is
    // selected.
    val friendErrorText = remember { mutableStateOf<String?>(null) }


    Column(
        modifier = Modifier
            .padding(innerPadding)
        .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Shared spacing for every section card so they line up with equal gaps.
        val baseModifier = Modifier
            .padding(top = 15.dp)
            .padding(horizontal = 15.dp)

        // One scope serves snackbars, the level check and the finish button, and is tied to this
        // composition.
        val scope = rememberCoroutineScope()

        // --- 卡组显示方式 ---
        CommonModeTypeShow(
            modifier = baseModifier,
        title = planInfo["CCPS_A_1"].asString ?: "卡组显示方式",
            typeNames = arrayOf(
                planInfo["CCPS_A_3"].asString ?: "显示数量",
                planInfo["CCPS_A_4"].asString ?: "显示频率",
                planInfo["CCPS_A_5"].asString ?: "不显示"
            ),
            showCountInput = frequencyEnable.value,
        punishmentEnabled = (UserManager.user?.vipDays ?: 0) > 0,
            tips = planInfo["CCPS_A_P_1"].asString ?: "",
            vipHint = planInfo["CCPS_A_T_1"].asString,
            displayModeLabel = planInfo["CCPS_A_2"].asString ?: "显示方式",
            frequencyLabel = planInfo["CCPS_A_6"].asString ?: "显示频率",
            alwaysLabel = frequencyOption1.value,
            limitFrequencyLabel = frequencyOption2.value,
        limitCountLabel = frequencyOption3.value,
        setFrequencyLabel = planInfo["CCPS_A_10"].asString,
        limitCountHint = planInfo["CCPS_A_11"].asString,
        viewPunishmentLabel = planInfo["CCPS_A_12"].asString,
        onModeChange = { typeOption, showOption, count ->
            // 概率/详情显示
            when (showOption) {
                // Option 0 shows details and not probability, and keeps the frequency labels
                // active.
                0 -> {
                    request.showProbability = "0"
                    request.showDetail = "1"
                    frequencyEnable.value = true
                    frequencyOption1.value = planInfo["CCPS_A_7"].asString
                    frequencyOption2.value = planInfo["CCPS_A_8"].asString
                    frequencyOption3.value = planInfo["CCPS_A_9"].asString
                }
                // Option 1 shows probability instead of details, with the same frequency labels.
                1 -> {
                    request.showProbability = "1"
                    request.showDetail = "0"
                    frequencyEnable.value = true
                    frequencyOption1.value = planInfo["CCPS_A_7"].asString
                    frequencyOption2.value = planInfo["CCPS_A_8"].asString
                    frequencyOption3.value = planInfo["CCPS_A_9"].asString
                }
                // Option 2 hides both, disables the count input and blanks the frequency labels to
                // "-".
                2 -> {
                    request.showProbability = "0"
                    request.showDetail = "0"
                    frequencyEnable.value = false
                    frequencyOption1.value = "-"
                    frequencyOption2.value = "-"
                    frequencyOption3.value = "-"
                }
            }
            // 显示类型：不限、按频率、按次数
            when (typeOption) {
                // Type option 0 maps to showType "1", with no rate or count.
                0 -> request.showType = "1"
                1 -> {
                    // Type option 1 maps to showType "3"; a blank count keeps the old rate, so a
                    // null rate is still flagged when the finish button runs.
                    request.showType = "3"
                    if (!count.isNullOrBlank()) {
                        showTypeRateText.value = null
                        request.showTypeRate = PlanConstant.calculateByDayHourFormat(count)
                    }
                }
                2 -> {
                    // Type option 2 maps to showType "2"; a null count stores a null times value.
                    request.showType = "2"
                    request.showTypeTimes = count?.toInt()
                }
            }
        },
        onPunishmentViewChanged = { isOn ->
            request.showPunish = if (isOn) "1" else "0"
        }
        )


        // --- 临时解锁设置 ---
        CommonModeCreateUiTemporary(
            modifier = baseModifier,
        title = planInfo["CCPS_B_1"].asString,
            restrictFrequencyTitle = planInfo[if (isSingle) "CCPS_B_P_S_1" else "CCPS_B_P_M_1"].asString,
        frequencyLabel = planInfo["CCPS_B_2"].asString,
            restrictCountLabel = planInfo["CCPS_B_3"].asString,
            setFrequencyLabel = planInfo["CCPS_B_4"].asString,
            countLabel = planInfo["CCPS_B_5"].asString,
            overtimeLabel = planInfo["CCPS_B_6"].asString,
            inputTimeLabel = planInfo["CCPS_B_7"].asString,
            temporaryKeyCountLabel = planInfo["CCPS_B_8"].asString,
            unlockKeyCountLabel = planInfo["CCPS_B_9"].asString,
            temporaryAuthorityLabel = planInfo["CCPS_B_10"].asString,
            singleRole = createType == "self",
            userLabel = planInfo["CTP_C_11"].asString,
            adminLabel = planInfo["CCPS_B_11"].asString,
            bothLabel = planInfo["CCPS_B_12"].asString,
            needTemporaryOpenTip = planInfo["CCPS_B_T_1"].asString,
            needOvertimeOpenTip = planInfo["CCPS_B_T_2"].asString,
        vip = (UserManager.user?.vipDays ?: 0) > 0,
        onUnlockTypeChanged = { isOn, option, count ->
            // 切换时间解锁的开关
            if (isOn) {
                // Temporary unlock on: option 0 is a time-based limit and any other option is a
                // count-based limit.
                request.temporaryUnlock = "1"

                if (option == 0) { // 检查option是否为第一个单选按钮即N小时N天
                    request.unlockType = "1"
                    // 更新为N小时N天格式化的时间
                    if (!count.isNullOrBlank()) {
                        unlockRateText.value = null
                        // The text count is turned into the day-hour format by PlanConstant before
                        // storage, and the error text is cleared.
                        request.unlockLimitRate = PlanConstant.calculateByDayHourFormat(count)
                    }
                } else {
                    request.unlockType = "2"
                    // The count-based branch needs a non-null numeric count, because it is
                    // asserted and parsed directly.
                    request.unlockLimitTimes = count!!.toInt()
                }

            } else {
                // Turning the switch off only clears the flag; the earlier unlock type and limits
                // stay in the request.
                request.temporaryUnlock = "0"
            }
        },
        onUnlockTemporary = { isOn, sliderValue ->
            // 切换道具解锁的开关
            if (isOn) {
                // Prop unlock stores the slider value only while on; switching off keeps the last
                // number.
                request.unlockPropFlag = "1"
                request.unlockPropNum = sliderValue
            } else {
                request.unlockPropFlag = "0"
            }
        },
        onOvertimePunishmentChanged = { isOn, count ->
            // 切换解锁惩罚的开关
            request.unlockPunish = if (isOn) "1" else "0"
            if (count.isNotBlank()) {
                // The overtime time is converted with the hour-minute formatter whenever
                // non-blank, whatever the switch state.
                unlockTimeText.value = null
                request.unlockTime = PlanConstant.calculateByHourMinuteFormat(count)
            }
        },
        onUnlockRoleChanged = { role ->
            // 自己创建时始终由自己解锁
            request.unlockRole = if (createType == "self") "2" else role.toString()
        }
        )

        // --- 安全设置 ---
        val planLevel = remember { mutableStateOf(1) }
        // These defaults are only displayed; the request receives the matching field only when the
        // corresponding callback fires.
        val propFlag = remember { mutableStateOf(true) }
        val propNum = remember { mutableStateOf(1) }
        val limitTimeFlag = remember { mutableStateOf(true) }
        val limitTime = remember { mutableStateOf(30) }
        val safeLock = remember { mutableStateOf(true) }
        val friendName = remember { mutableStateOf("") }

        // Four prompt keys: single or multi crossed with Bluetooth lock or not, for example an
        // admin with a Bluetooth lock reads CCPS_C_P_3.
        val lockPrompt = if (isSingle) {
            if (request.codeType == PlanConstant.typeLockBluetoothLock.toString()) planInfo["CCPS_C_P_3"].asString else planInfo["CCPS_C_P_4"].asString
        } else {
            if (request.codeType == PlanConstant.typeLockBluetoothLock.toString()) planInfo["CCPS_C_P_1"].asString else planInfo["CCPS_C_P_2"].asString
        }

        // Callbacks follow in order: level, prop flag, prop count, limit-time flag, limit time,
        // safe lock and friend choice.
        CommonModeCreateUiSafe(
            baseModifier,
            planInfo["CCPS_C_1"].asString,
            lockPrompt,
            createType,
            planInfo["CTP_D_2"].asString,
            planInfo["CTP_D_3"].asString,
            planInfo["CCPS_C_2"].asString,
            planInfo["CCPS_C_3"].asString,
            planInfo["CTP_D_6"].asString,
            planInfo["CTP_D_8"].asString,
            planInfo["CTP_D_10"].asString,
            friendErrorText.value,
            starFriends.value,
            (UserManager.user?.vipDays ?: 0) > 0,
            planInfo["CTP_B_T_1"].asString,
            planLevel.value,
            propFlag.value,
            propNum.value,
            limitTimeFlag.value,
            limitTime.value,
            safeLock.value,
            friendName.value,
            { selectedLevel ->
                if (createType == "random") {
                    // 随机模式不允许调整档位
                    scope.launch {
                        // Random plans keep their level; the tap only shows a snackbar.
                        hostState.showSnackbar("随机模式下不能调整档位")
                    }
                } else if (selectedLevel == 1) {
                    // 最低档位：恢复默认安全设置并清空已选好友
                    planLevel.value = selectedLevel
                    // Level 1 restores the default safety state in both the UI and the request.
                    request.planLevel = selectedLevel
                    propFlag.value = true
                    request.propFlag = "1"
                    limitTimeFlag.value = true
                    request.planLimitTimeFlag = "1"
                    // Safe lock defaults to on for shared plans and off for self plans.
                    if (createType != "self") {
                        request.safeLock = "1"
                        safeLock.value = true
                    } else {
                        request.safeLock = "0"
                        safeLock.value = false
                    }
                    friendName.value = ""
                    // The chosen friend is dropped: role "1" clears the manager, any other role
                    // clears the plan user, matching the side the picker fills.
                    if (request.createUserRole == "1") {
                        request.manager = null
                    } else {
                        request.planUser = null
                    }
                    friendErrorText.value = null
                } else if (createType == "self") {
                    // Long mode for a self plan needs the server's permission.
                    scope.launch {
                        // Self plans above level 1 go through checkLtsPlanLevel, which receives
                        // planLevel and loading, so nothing is set here directly.
                        checkLtsPlanLevel(createType, request, hostState, selectedLevel, loading, planLevel)
                    }
                } else {
                    // Other shared plans accept the new level at once.
                    planLevel.value = selectedLevel
                    request.planLevel = selectedLevel
                }
            },
            { isOn ->
                propFlag.value = isOn
                // The request stores the switch as "1" or "0" strings, like the other flags.
                if (isOn) {
                    request.propFlag = "1"
                } else {
                    request.propFlag = "0"
                }
            },
            { num ->
                propNum.value = num
                // Prop count and limit time are stored as the numbers given, with no range check
                // here.
                request.propNum = num
            },
            { isOn ->
                limitTimeFlag.value = isOn
                if (isOn) {
                    request.planLimitTimeFlag = "1"
                } else {
                    request.planLimitTimeFlag = "0"
                }
            },
            { time ->
                limitTime.value = time
                request.planLimitTime = time
            },
            { isOn ->
                safeLock.value = isOn
                // Manual safe-lock changes override the level-1 default above.
                request.safeLock = if (isOn) "1" else "0"
            },
            { friend ->
                friendName.value = friend.name ?: "<未命名>"
                // The friend fills the side the current user does not hold: manager for role "1",
                // plan user otherwise.
                if (request.createUserRole == "1") {
                    request.manager = friend.userId
                } else {
                    request.planUser = friend.userId
                }
            }
        )

        // --- 管理权限，仅非自己创建时显示 ---
        if (createType != "self") {
            // Shown only for shared plans; the initial switch state comes from cardAccumulateFlag
            // being "1".
            CardModeCreateUiAdminAuthority(
                baseModifier,
                planInfo["CCPS_D_1"].asString,
                planInfo["CCPS_D_P_1"].asString,
                planInfo["CCPS_D_2"].asString,
                planInfo["CCPS_D_3"].asString,
                planInfo["CCPS_D_4"].asString,
                planInfo["CCPS_D_5"].asString,
                planInfo["CCPS_D_T_1"].asString,
                request.cardAccumulateFlag == "1"
            ) { frozen, change, restart, add ->
                request.frozenPumpCard = if (frozen) "0" else "1"
                request.changeCard = if (change) "0" else "1"
                request.restartCard = if (restart) "0" else "1"
                request.addPumpCard = if (add) "0" else "1"
            }
        }

        // --- 锁类型，蓝牙锁时不显示 ---
        if (request.codeType != PlanConstant.typeLockBluetoothLock.toString()) {
            // Hidden for Bluetooth locks, so their code type stays as step one set it; otherwise
            // option 0 gives "2" and any other option "1".
            PlanLockType(
                baseModifier,
                planInfo["CCPS_E_1"].asString,
                planInfo["CCPS_E_P_1"].asString,
                planInfo["CCPS_E_2"].asString,
                planInfo["CCPS_E_3"].asString
            ) { option ->
                request.codeType = if (option == 0) "2" else "1"
            }
        }

        // The same text marks each missing field and forms the snackbar message.
        val requiredTip = "有必填内容未设置"

        PlanFilledButton(
            Modifier
                .padding(top = 40.dp, bottom = 55.dp)
                .padding(horizontal = 65.dp),
            "完成"
        ) {
            // Launched because showSnackbar suspends.
            scope.launch {
                // 检查必填项，未填写的标出提示
                var missing = false
                // A frequency display mode needs a rate; for example, showType "3" with a null
                // rate marks that field.
                if (request.showType == "3" && request.showTypeRate == null) {
                    showTypeRateText.value = requiredTip
                    missing = true
                }
                // Only a time-based temporary unlock needs a rate; the count-based one is not
                // checked here.
                if (request.temporaryUnlock == "1" && request.unlockType == "1" && request.unlockLimitRate == null) {
                    unlockRateText.value = requiredTip
                    missing = true
                }
                if (request.unlockPunish == "1" && request.unlockTime == null) {
                    unlockTimeText.value = requiredTip
                    missing = true
                }
                // Shared plans above level 1 need a friend; at level 1 the friend is optional
                // because that level clears it.
                if (createType != "self" && request.planLevel != 1 && friendName.value.isEmpty()) {
                    friendErrorText.value = requiredTip
                    missing = true
                }
                // All checks run before deciding, so every missing field is marked in one tap;
                // only a fully valid request moves on to the detail screen.
                if (missing) {
                    hostState.showSnackbar(requiredTip)
                } else {
                    // On to review & create (from is 11 or 12).
                    CardModeDetailActivity.start(activity, createType, from, request, friendName.value)
                }
            }
        }

        }

}
