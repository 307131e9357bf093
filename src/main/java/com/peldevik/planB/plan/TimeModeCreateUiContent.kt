/*
 * Builds the time-mode plan creation screen as one scrolling column of sections, and each section
 * reports user choices through callbacks. Those callbacks turn the choices into coded strings or
 * numbers on the shared TimeCreateRequest and clear the matching error state once valid input
 * arrives. The plan level section keeps its own remembered local state and mirrors each change
 * into the request. Which sections appear depends on createType and lockType. The finish button
 * launches checkTimePlanFields on the composition's coroutine scope, and a loading dialog covers
 * the form while loading is true.
 */
package com.peldevik.planB.plan

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.peldevik.planB.ui.common.LoadingDialog
import com.peldevik.planB.ui.common.PlanFilledButton
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.ImFriend
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.launch

/**
 * Renders the time-mode plan creation form and writes each choice straight into request. The error
 * and option states are owned by the caller, so checkTimePlanFields can read and set them too.
 */
class TimeModeCreateUiContent(
    private val planInfo: JsonObject,
    private val hostState: SnackbarHostState,
    private val request: TimeCreateRequest,
    private val admin: Boolean,
    private val createType: String,
    private val lockType: Int,
    private val intervalMinError: MutableState<String?>,
    private val intervalMaxError: MutableState<String?>,
    private val intervalFixedError: MutableState<String?>,
    private val durationSelectedIndex: MutableIntState,
    private val frequencyEnable: MutableState<Boolean>,
    private val frequencyError: MutableState<String?>,
    private val frequencyOption1: MutableState<String>,
    private val frequencyOption2: MutableState<String>,
    private val frequencyOption3: MutableState<String>,
    private val temporaryUnlockError: MutableState<String?>,
    private val overtimeError: MutableState<String?>,
    private val friendError: MutableState<String?>,
    private val starFriends: MutableState<List<ImFriend>>,
    private val loading: MutableState<Boolean>,
    private val errorTips: String,
    private val activity: Activity,
    private val lockUse: String
) {

    /**
     * Invoked like a function, for example content(innerPadding). The padding is applied first in
     * the modifier chain, so the scrolling area stays inside the caller's insets.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // rememberScrollState keeps the scroll offset across recompositions, and fillMaxWidth lets
        // every section stretch to the full width of the column.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every section uses this modifier: 15dp above and 15dp on both sides. The finish
            // button is the one exception and builds its own larger padding.
            val sectionModifier = Modifier
                .padding(top = 15.dp)
                .padding(horizontal = 15.dp)

            //计划持续时间
            val coroutineScope = rememberCoroutineScope()
            // durationSelectedIndex is read by checkTimePlanFields only, to know whether range or
            // fixed duration was chosen.
            TimeModeCreateUiDuration(
                modifier = sectionModifier,
                tipsDescription = planInfo["CTP_A_P_1"].asString,
                title = planInfo["CTP_A_1"].asString,
                fixedButtonText = planInfo["CTP_A_2"].asString,
                randomButtonText = planInfo["CTP_A_3"].asString,
                singlePlaceholder = planInfo["CTP_A_6"].asString,
                startPlaceholder = planInfo["CTP_A_4"].asString,
                startOverEndMessage = planInfo["CTP_A_T_1"].asString,
                endUnderStartMessage = planInfo["CTP_A_T_2"].asString,
                endPlaceholder = planInfo["CTP_A_5"].asString,
                state = hostState
            ) { selected, start, end ->
                durationSelectedIndex.intValue = selected
                // Index 0 is the range mode, where start and end become min and max separately.
                // Any other index is the fixed mode, where only start is read and both bounds are
                // set from it.
                if (selected == 0) {
                    // A non-blank start clears intervalMinError right away. A message left by an
                    // earlier failed check therefore disappears as soon as the user types a value.
                    if (start.isNotBlank()) {
                        intervalMinError.value = null
                        // The parsed value is multiplied by 60 before it is stored. For example,
                        // if the parser returns 90 for the input, planIntervalMin becomes 5400.
                        request.planIntervalMin = PlanConstant.calculateByDayHourMinuteFormat(
                            start
                        ) * 60
                    } else {
                        // Clearing the field sets the bound back to null instead of keeping the
                        // last parsed value, so an emptied input does not keep an old bound in the
                        // request.
                        request.planIntervalMin = null
                    }
                    // The end input is handled independently of start. This callback never
                    // compares min with max.
                    if (end.isNotBlank()) {
                        intervalMaxError.value = null
                        request.planIntervalMax = PlanConstant.calculateByDayHourMinuteFormat(
                            end
                        ) * 60
                    } else {
                        request.planIntervalMax = null
                    }
                } else {
                    // Fixed mode clears only intervalFixedError. intervalMinError and
                    // intervalMaxError keep whatever they held from range mode.
                    if (start.isNotBlank()) {
                        intervalFixedError.value = null
                        request.planIntervalMin = PlanConstant.calculateByDayHourMinuteFormat(
                            start
                        ) * 60

                        // Max copies min, so a fixed duration is sent as a range with equal ends.
                        // For example, a parsed 2 gives min = max = 120.
                        request.planIntervalMax = request.planIntervalMin
                    } else {
                        // Both bounds are reset together, so fixed mode never leaves behind a max
                        // from an earlier range entry.
                        request.planIntervalMin = null
                        request.planIntervalMax = null
                    }
                }
            }
            //显示方式
            CommonModeTypeShow(
                modifier = sectionModifier,
                title = planInfo["CTP_B_1"].asString ?: "计划时间显示",
                arrayOf(
                    planInfo["CTP_B_3"].asString ?: "准确时间",
                    planInfo["CTP_B_4"].asString ?: "大概时间",
                    planInfo["CTP_B_5"].asString ?: "隐藏时间"
                ),
                displayModeLabel = planInfo["CTP_B_2"].asString,
                frequencyLabel = planInfo["CTP_B_6"].asString,
                setFrequencyLabel = planInfo["CTP_B_10"].asString,
                limitCountHint = planInfo["CTP_B_11"].asString,
                viewPunishmentLabel = planInfo["CTP_B_12"].asString,
                tips = planInfo["CTP_B_P_1"].asString,
                vipHint = planInfo["CTP_B_T_1"].asString,
                showCountInput = frequencyEnable.value,
                alwaysLabel = frequencyOption1.value,
                limitFrequencyLabel = frequencyOption2.value,
                limitCountLabel = frequencyOption3.value,
                punishmentEnabled = (UserManager.user?.vipDays ?: 0) > 0,
                onModeChange = remember(request, planInfo) {
                    { selected, group, data ->
                        when (group) {
                            // group selects the time display style. Groups 0 and 1 both enable the
                            // frequency choice and load the same three option labels, and they
                            // differ only in the showTimeType code.
                            0 -> {
                                request.showTimeType = "1"
                                frequencyEnable.value = true
                                frequencyOption1.value = planInfo["CTP_B_7"].asString
                                frequencyOption2.value = planInfo["CTP_B_8"].asString
                                frequencyOption3.value = planInfo["CTP_B_9"].asString
                            }

                            1 -> {
                                request.showTimeType = "2"
                                frequencyEnable.value = true
                                frequencyOption1.value = planInfo["CTP_B_7"].asString
                                frequencyOption2.value = planInfo["CTP_B_8"].asString
                                frequencyOption3.value = planInfo["CTP_B_9"].asString
                            }

                            // Group 2 disables the frequency input and shows "-" in place of the
                            // option labels. The selected branch below still runs, so showType is
                            // set in this case too.
                            2 -> {
                                request.showTimeType = "3"
                                frequencyEnable.value = false
                                frequencyOption1.value = "-"
                                frequencyOption2.value = "-"
                                frequencyOption3.value = "-"
                            }
                        }
                        // selected is the frequency option and is handled after group in the same
                        // call. The codes do not follow index order: option 1 sends showType "3"
                        // and option 2 sends "2".
                        when (selected) {
                            0 -> {
                                request.showType = "1"
                            }

                            1 -> {
                                request.showType = "3"
                                // Blank data leaves showTypeRate unchanged and does not clear
                                // frequencyError, so an earlier error stays visible until a value
                                // is entered.
                                if (!data.isNullOrBlank()) {
                                    frequencyError.value = null
                                    // Unlike the duration fields, this parsed value is stored
                                    // without the multiplication by 60.
                                    request.showTypeRate = PlanConstant.calculateByDayHourFormat(
                                        data
                                    )
                                }
                            }

                            2 -> {
                                request.showType = "2"
                                // Blank input (hiding the time sends "") leaves showTypeTimes as
                                // it was. Non-numeric text makes toInt throw.
                                if (!data.isNullOrBlank()) request.showTypeTimes = data.toInt()
                            }
                        }
                    }
                },
                onPunishmentViewChanged = remember(request) {
                    { checked ->
                        request.showPunish = if (checked) "1" else "0"
                    }
                }
            )
            //临时解锁
            CommonModeCreateUiTemporary(
                modifier = sectionModifier,
                title = planInfo["CTP_C_1"].asString,
                restrictFrequencyTitle = planInfo[if (admin) "CTP_C_P_S_1" else "CTP_C_P_M_1"].asString,
                frequencyLabel = planInfo["CTP_C_2"].asString,
                restrictCountLabel = planInfo["CTP_C_3"].asString,
                setFrequencyLabel = planInfo["CTP_C_4"].asString,
                countLabel = planInfo["CTP_C_5"].asString,
                overtimeLabel = planInfo["CTP_C_6"].asString,
                inputTimeLabel = planInfo["CTP_C_7"].asString,
                temporaryKeyCountLabel = planInfo["CTP_C_8"].asString,
                unlockKeyCountLabel = planInfo["CTP_C_9"].asString,
                temporaryAuthorityLabel = planInfo["CTP_C_10"].asString,
                singleRole = createType == "self",
                userLabel = planInfo["CTP_C_11"].asString,
                adminLabel = planInfo["CTP_C_12"].asString,
                bothLabel = planInfo["CTP_C_13"].asString,
                needTemporaryOpenTip = planInfo["CTP_C_T_1"].asString,
                needOvertimeOpenTip = planInfo["CTP_C_T_2"].asString,
                vip = (UserManager.user?.vipDays ?: 0) > 0,
                onUnlockTypeChanged = remember(request) {
                    { checked, selected, data ->
                        if (checked) {
                            // The flag is set to "1" before the mode branch. Enabling unlock with
                            // blank rate text therefore marks unlock as on while unlockLimitRate
                            // keeps its previous value.
                            request.temporaryUnlock = "1"
                            // Index 0 limits unlocks by frequency and stores a parsed rate. Any
                            // other index limits them by count and stores the number typed.
                            if (selected == 0) {
                                request.unlockType = "1"
                                if (data.isNotBlank()) {
                                    temporaryUnlockError.value = null
                                    request.unlockLimitRate =
                                        PlanConstant.calculateByDayHourFormat(data)
                                }
                            } else {
                                request.unlockType = "2"
                                // The text is read as a decimal integer, for example "3" gives
                                // unlockLimitTimes 3. It goes in without a range check.
                                request.unlockLimitTimes = Integer.parseInt(data)
                            }
                        } else {
                            // Turning temporary unlock off changes only this flag. unlockType and
                            // the limit values stay in the request from earlier choices.
                            request.temporaryUnlock = "0"
                        }
                    }
                },
                onUnlockTemporary = remember(request) {
                    { use, data ->
                        if (use) {
                            request.unlockPropFlag = "1"
                            request.unlockPropNum = data
                        } else {
                            // Only the flag changes here, so unlockPropNum keeps the last count
                            // that was entered.
                            request.unlockPropFlag = "0"
                        }
                    }
                },
                onOvertimePunishmentChanged = remember(request) {
                    { use, data ->
                        request.unlockPunish = if (use) "1" else "0"
                        // The punish flag always follows use. unlockTime is updated whenever the
                        // text is non-blank, even if punishment is switched off.
                        if (data.isNotBlank()) {
                            overtimeError.value = null
                            request.unlockTime =
                                PlanConstant.calculateByHourMinuteFormat(data)
                        }
                    }
                },
                onUnlockRoleChanged = remember(request, createType) {
                    { role ->
                        request.unlockRole = if (createType == "self") {
                            "2"
                        } else {
                            // For any create type other than "self", the role number is sent as
                            // its decimal text, so role 3 becomes "3". Self plans send "2"
                            // whatever the user picks.
                            role.toString()
                        }
                    }
                }
            )

            // These states live only inside this composable, not in the caller. They start at
            // level 1, props on, one prop, time limit on at 30 and admin unlock on. The request
            // sees these values only after the matching callback runs.
            val planLevel = remember {
                mutableStateOf(1)
            }
            val propFlag = remember {
                mutableStateOf(true)
            }
            val propNum = remember {
                mutableStateOf(1)
            }
            val planLimitTimeFlag = remember {
                mutableStateOf(true)
            }
            val planLimitTime = remember {
                mutableStateOf(30)
            }
            // safeLock starts true for every create type, including self plans. It is set to false
            // only when level 1 is chosen on a self plan.
            val safeLock = remember {
                mutableStateOf(true)
            }
            // Holds the name shown for the selected friend, with an empty string meaning none. The
            // same state object is passed to checkTimePlanFields on submit.
            val friendName = remember {
                mutableStateOf("")
            }
            //计划级别
            CommonModeCreateUiSafe(
                modifier = sectionModifier,
                title = planInfo["CTP_D_1"].asString,
                tips = if (admin) {
                    // The tip text has four variants, chosen by two flags: whether the user is
                    // admin, and whether the lock is the Bluetooth type.
                    if (lockType == PlanConstant.typeLockBluetoothLock)
                        planInfo["CTP_D_P_3"].asString
                    else
                        planInfo["CTP_D_P_4"].asString
                } else {
                    if (lockType == PlanConstant.typeLockBluetoothLock)
                        planInfo["CTP_D_P_1"].asString
                    else
                        planInfo["CTP_D_P_2"].asString
                },
                adminOfflineLabel = planInfo["CTP_D_8"].asString,
                longModeText = planInfo["CTP_D_3"].asString,
                itemCountTitle = planInfo["CTP_D_5"].asString,
                normalModeText = planInfo["CTP_D_2"].asString,
                unlockItemLabel = planInfo["CTP_D_4"].asString,
                maxTimeLabel = planInfo["CTP_D_6"].asString,
                selectFriendLabel = planInfo["CTP_D_10"].asString,
                friendHint = friendError.value,
                starFriends = starFriends.value,
                vipHint = planInfo["CTP_B_T_1"].asString,
                inputEnabled = (UserManager.user?.vipDays ?: 0) > 0,
                level = planLevel.value,
                propEnabled = propFlag.value,
                propCount = propNum.value,
                maxTimeEnabled = planLimitTimeFlag.value,
                maxDays = planLimitTime.value,
                adminUnlockEnabled = safeLock.value,
                friendName = friendName.value,
                createType = createType,
                onLevelChanged = remember(createType, coroutineScope, request) {
                    { level ->
                        if (createType == "random") {
                            // Random plans ignore level changes. planLevel and the request stay as
                            // they were, and showLongModeOnlyTip is called with the snackbar host.
                            coroutineScope.launch {
                                showLongModeOnlyTip(hostState)
                            }
                        } else {
                            // Going back to level 1 turns props and the time limit back on,
                            // writing "1" to the request as well as true to the local state.
                            // propNum and planLimitTime keep their current values.
                            if (level == 1) {
                                planLevel.value = level
                                request.planLevel = level
                                propFlag.value = true
                                request.propFlag = "1"
                                planLimitTimeFlag.value = true
                                request.planLimitTimeFlag = "1"
                                // Admin unlock is switched back on only for plans that are not
                                // self plans. Self plans have it forced off in both the request
                                // and the local state.
                                if (createType != "self") {
                                    request.safeLock = "1"
                                    safeLock.value = true
                                } else {
                                    request.safeLock = "0"
                                    safeLock.value = false
                                }
                                // The chosen friend name and its error are cleared together, so
                                // the form no longer shows a friend after the level resets.
                                friendName.value = ""
                                // Mirrors onFriendSelected: createUserRole "1" stores the friend as
                                // manager, otherwise as planUser, so the same field is cleared.
                                if (request.createUserRole == "1") {
                                    request.manager = null
                                } else {
                                    request.planUser = null
                                }
                                friendError.value = null
                            } else {
                                // For self plans a higher level is not set here. checkLongModePlan
                                // gets planLevel and loading so it can set the level itself and
                                // show progress.
                                if (createType == "self") {
                                    // The launch runs on rememberCoroutineScope, so the check is
                                    // cancelled if this composable leaves composition before the
                                    // check finishes.
                                    coroutineScope.launch {
                                        checkLongModePlan(
                                            createType,
                                            request,
                                            hostState,
                                            level,
                                            loading,
                                            planLevel
                                        )
                                    }
                                } else {
                                    // Plans that are neither random nor self switch level
                                    // immediately, without any check.
                                    planLevel.value = level
                                    request.planLevel = level
                                }
                            }
                        }

                    }
                },
                onPropChanged = remember(request) {
                    { checked ->
                        propFlag.value = checked
                        // The request stores the flag as "1" or "0" while the local state keeps
                        // the Boolean. The other switch callbacks below follow the same pattern.
                        request.propFlag = if (checked) "1" else "0"
                    }
                },
                onPropCountChanged = remember(request) {
                    { num ->
                        propNum.value = num
                        // The count is copied to both the local state and the request as it is. No
                        // range is enforced in this callback.
                        request.propNum = num
                    }
                },
                onMaxTimeChanged = remember(request) {
                    { checked ->
                        planLimitTimeFlag.value = checked
                        request.planLimitTimeFlag = if (checked) "1" else "0"
                    }
                },
                onMaxTimeCountChanged = remember(request) {
                    { minuter ->
                        planLimitTime.value = minuter
                        request.planLimitTime = minuter
                    }
                },
                onAdminUnlockChanged = remember(request) {
                    { checked ->
                        safeLock.value = checked
                        request.safeLock = if (checked) "1" else "0"
                    }
                },
                onFriendSelected = remember(request) {
                    { friend ->
                        friendName.value = friend.name ?: "<未命名>"
                        // createUserRole decides which request field receives the friend's userId,
                        // and the other field is left untouched. A friend with a null name still
                        // has its userId stored and gets a placeholder label.
                        if (request.createUserRole == "1") {
                            request.manager = friend.userId
                        } else {
                            request.planUser = friend.userId
                        }
                    }
                }
            )
            // Self plans get no admin authority section. hideCountDown, changeCountDown and
            // frozenCountDown are therefore written only for the other create types.
            if (createType != "self") {
                //管理权限
                TimeModeCreateUiAdminAuthority(
                    modifier = sectionModifier,
                    title = planInfo["CTP_E_1"].asString,
                    desc = planInfo["CTP_E_P_1"].asString,
                    hideTimeLabel = planInfo["CTP_E_2"].asString,
                    changeTimeLabel = planInfo["CTP_E_3"].asString,
                    pauseTimeLabel = planInfo["CTP_E_4"].asString,
                    onCheckedChange = remember(request) {
                        { toAuthority, toChange, freezeUnlock ->
                            request.hideCountDown = if (toAuthority) "0" else "1"
                            // Like hideCountDown, each switch is stored inverted: checked gives
                            // "0" and unchecked gives "1". For example, all three switches on send
                            // "0", "0", "0".
                            request.changeCountDown = if (toChange) "0" else "1"
                            request.frozenCountDown = if (freezeUnlock) "0" else "1"
                        }
                    }
                )
            }
            // For Bluetooth locks this section is hidden, and codeType is never written by this
            // form.
            if (lockType != PlanConstant.typeLockBluetoothLock) {
                //锁类型
                PlanLockType(
                    modifier = sectionModifier,
                    title = planInfo["CTP_F_1"].asString,
                    tips = planInfo["CTP_F_P_1"].asString,
                    pictureLabel = planInfo["CTP_F_2"].asString,
                    passwordLabel = planInfo["CTP_F_3"].asString,
                    onTypeChangedChanged = remember(request) {
                        {
                            // Option 0 maps to "2", and every other option maps to "1".
                            request.codeType = if (it == 0) "2" else "1"
                        }
                    }
                )
            }
            //开始计划
            PlanFilledButton(
                modifier = Modifier
                    .padding(top = 40.dp, bottom = 55.dp)
                    .padding(horizontal = 65.dp),
                text = "完成",
            ) {
                // durationSelectedIndex.intValue is read when the button is clicked, not when the
                // form is composed, so the check sees the latest duration mode.
                coroutineScope.launch {
                    // The error states passed here are the same objects the section callbacks
                    // clear. A message set during the check therefore disappears once the user
                    // corrects that input.
                    checkTimePlanFields(
                        durationSelectedIndex.intValue,
                        request,
                        errorTips,
                        hostState,
                        activity,
                        createType,
                        lockUse,
                        intervalMinError,
                        intervalMaxError,
                        intervalFixedError,
                        frequencyError,
                        temporaryUnlockError,
                        overtimeError,
                        friendError,
                        friendName
                    )
                }
            }
            // Drawn last inside the Column, on top of the form, whenever loading is true,
            // including while checkLongModePlan is running.
            if (loading.value) {
                LoadingDialog()
            }
        }
    }
}
