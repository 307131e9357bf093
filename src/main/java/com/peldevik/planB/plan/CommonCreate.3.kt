package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldevik.planB.ui.common.PlanButton
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanInput
import com.peldevik.planB.ui.common.PlanSlider
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.ui.plan.PlanConstant
import kotlin.math.roundToInt

// Temporary-unlock settings card: its switches, inputs, role buttons and the pickers it opens.
@Composable
fun CommonModeCreateUiTemporary(
    modifier: Modifier,
    title: String = "临时开锁",
    restrictFrequencyTitle: String = "",
    frequencyLabel: String = "限制频率",
    restrictCountLabel: String = "限制次数",
    setFrequencyLabel: String = "设置频率",
    countLabel: String = "限制次数",
    overtimeLabel: String = "超时惩罚",
    inputTimeLabel: String = "输入时间",
    temporaryKeyCountLabel: String = "临时开锁抵押钥匙数量",
    unlockKeyCountLabel: String = "开锁抵押钥匙数量",
    temporaryAuthorityLabel: String = "临时开锁权限",
    singleRole: Boolean = true,
    userLabel: String = "使用者",
    adminLabel: String = "管理者",
    bothLabel: String = "双方均可",
    needTemporaryOpenTip: String = "请先打开临时开锁",
    needOvertimeOpenTip: String = "请先打开超时惩罚",
    restrictIndex: Int = 0,
    vip: Boolean = false,
    frequencyUnit: String? = null,
    countUnit: String? = null,
    onUnlockTypeChanged: (Boolean, Int, String) -> Unit,
    onUnlockTemporary: (Boolean, Int) -> Unit,
    onOvertimePunishmentChanged: (Boolean, String) -> Unit,
    onUnlockRoleChanged: (Int) -> Unit
) {
    val temporaryUnlockEnable = remember { mutableStateOf(false) } // 临时开锁开关
    // This shadows the restrictIndex parameter, which only seeds the first value. remember has no
    // key, so later changes to the parameter are ignored while this stays in composition.
    val restrictIndex = remember { mutableStateOf(restrictIndex) } // 0: 限制频率, 1: 限制次数
    // An empty string means no frequency has been picked yet. It is also the value restored when
    // the switch is turned off.
    val frequencyRestrict =
        remember { mutableStateOf("") } // 频率限制
    // Starts at 1 and goes back to 1 on reset, so the count field never shows 0 before a pick.
    val limitCount = remember { mutableStateOf(1f) } // 限制次数
    val frequencyDialog = remember { mutableStateOf(false) }
    val limitCountDialog = remember { mutableStateOf(false) }
    // With a single role the only enabled role button is index 0. Otherwise index 0 is disabled,
    // so the default moves to 1.
    val unlockRole = remember { mutableStateOf(if (singleRole) 0 else 1) } // 临时开锁权限
    val penaltyTimeEnable = remember { mutableStateOf(false) } // 超时惩罚开关
    val penaltyTime = remember { mutableStateOf("") } // 超时惩罚时间
    val penaltyDialog = remember { mutableStateOf(false) } // 超时惩罚弹窗
    val temporaryUnlockLockEnable = remember { mutableStateOf(false) } // 临时开锁抵押钥匙开关
    // Float because it backs the slider value below. It goes back to 1 on reset.
    val cautionCountTemporary = remember { mutableStateOf(1f) } // 临时开锁抵押钥匙数量
    // A non-null message means the VIP dialog is showing, and the string is its text. Setting it
    // to null closes the dialog.
    val showIsVipTips = remember { mutableStateOf<String?>(null) } // 显示VIP提示
    val showTemporaryDialog = remember { mutableStateOf(false) } // 显示临时开锁弹窗
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color.White,
                shape = RoundedCornerShape(22.dp)
            )
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PlanContentTitle(
                modifier = Modifier,
                title = title,
                showIcon = true,
                content = {
                    PlanSwitch(
                        checked = temporaryUnlockEnable.value,
                        onCheckedChange = {
                            if (!vip) {
                                writeVipTipsDialog(showIsVipTips, "开通会员即可进行扩展功能设置")
                                return@PlanSwitch
                            }
                            writeTemporaryUnlockEnable(temporaryUnlockEnable, it)
                            if (readRestrictIndex(restrictIndex) == 0) {
                                onUnlockTypeChanged(
                                    readTemporaryUnlockEnable(temporaryUnlockEnable),
                                    readRestrictIndex(restrictIndex),
                                    readFrequencyRestrict(frequencyRestrict)
                                )
                            } else {
                                // The count is held as a Float but reported as a rounded integer
                                // string, e.g. 2.6f gives "3" and 1f gives "1".
                                onUnlockTypeChanged(
                                    readTemporaryUnlockEnable(temporaryUnlockEnable),
                                    readRestrictIndex(restrictIndex),
                                    readCountRestrict(limitCount).roundToInt().toString()
                                )
                            }
                            if (!it) {
                                writeRestrictIndex(restrictIndex, 0)
                                writeFrequencyRestrict(frequencyRestrict, "")
                                writeCountRestrict(limitCount, 1f)
                                writeOvertimePunishmentEnable(penaltyTimeEnable, false)
                                writeOvertimePunishment(penaltyTime, "")
                                writeTemporaryUnlockKey(temporaryUnlockLockEnable, false)
                                writeTemporaryUnlockKeyCount(cautionCountTemporary, 1f)
                                writeTemporaryAuthority(unlockRole, 0)
                            }
                        }
                    )
                },
                onIconTap = {
                    writeShowTemporaryDialog(showTemporaryDialog, true)
                }
            )
        }
        Row(
            modifier = Modifier
                .padding(horizontal = 26.dp, vertical = 0.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Switching between frequency and count goes through handlers that also check the
            // temporary-unlock switch and can show needTemporaryOpenTip.
            PlanButton(
                title = frequencyLabel,
                checked = readRestrictIndex(restrictIndex) == 0,
                visibility = true,
                onClick = {
                    onSelectRestrictZero(
                        needTemporaryOpenTip,
                        onUnlockTypeChanged,
                        temporaryUnlockEnable,
                        showIsVipTips,
                        restrictIndex,
                        frequencyRestrict
                    )
                }
            )
            PlanButton(
                title = restrictCountLabel,
                checked = readRestrictIndex(restrictIndex) == 1,
                visibility = true,
                onClick = {
                    onSelectRestrictOne(
                        needTemporaryOpenTip,
                        onUnlockTypeChanged,
                        temporaryUnlockEnable,
                        showIsVipTips,
                        restrictIndex,
                        limitCount
                    )
                }
            )
        }
        // Only indexes 0 and 1 show an input; any other index shows neither.
        if (readRestrictIndex(restrictIndex) == 0) {
            PlanInput(
                value = readFrequencyRestrict(frequencyRestrict),
                onClick = {
                    onFrequencyInputClick(
                        needTemporaryOpenTip,
                        temporaryUnlockEnable,
                        showIsVipTips,
                        frequencyDialog
                    )
                },
                unit = frequencyUnit,
                label = setFrequencyLabel,
                modifier = Modifier
                    .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                    .fillMaxWidth()
            )
        } else if (readRestrictIndex(restrictIndex) == 1) {
            // The count is shown rounded, the same way it is sent through onUnlockTypeChanged.
            PlanInput(
                value = readCountRestrict(limitCount).roundToInt().toString(),
                label = countLabel,
                unit = null,
                onClick = { writeShowCountDialog(limitCountDialog, true) },
                modifier = Modifier
                    .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                    .fillMaxWidth()
            )
        }
        Row(
            modifier = Modifier
                .padding(start = 22.dp, top = 10.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = overtimeLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The VIP check, the temporary-unlock check and the report to
            // onOvertimePunishmentChanged all live in onOvertimeSwitchChanged.
            PlanSwitch(
                checked = readOvertimePunishmentEnable(penaltyTimeEnable),
                onCheckedChange = {
                    onOvertimeSwitchChanged(
                        vip,
                        needTemporaryOpenTip,
                        onOvertimePunishmentChanged,
                        showIsVipTips,
                        temporaryUnlockEnable,
                        penaltyTimeEnable,
                        penaltyTime,
                        it
                    )
                },
            )
        }
        // This input is always shown. Whether a click opens the picker is decided by
        // onTimeInputClick, which is given penaltyTimeEnable and needOvertimeOpenTip.
        PlanInput(
            value = readOvertimePunishment(penaltyTime),
            onClick = {
                onTimeInputClick(
                    needOvertimeOpenTip,
                    penaltyTimeEnable,
                    showIsVipTips,
                    penaltyDialog
                )
            },
            unit = countUnit,
            label = inputTimeLabel,
            modifier = Modifier
                .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                .fillMaxWidth()
        )
        Row(
            modifier = Modifier
                .padding(start = 22.dp, top = 10.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = temporaryKeyCountLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Turning off the deposit-key switch is handled in onTemporaryKeySwitchChanged, which
            // is also given cautionCountTemporary.
            PlanSwitch(
                checked = readTemporaryUnlockKey(temporaryUnlockLockEnable),
                onCheckedChange = {
                    onTemporaryKeySwitchChanged(
                        vip,
                        needTemporaryOpenTip,
                        onUnlockTemporary,
                        showIsVipTips,
                        temporaryUnlockEnable,
                        temporaryUnlockLockEnable,
                        cautionCountTemporary,
                        it
                    )
                },
            )
        }
        PlanSlider(
            title = unlockKeyCountLabel,
            value = readTemporaryUnlockKeyCount(cautionCountTemporary),
            min = 50f,
            max = 50,
            switch = readTemporaryUnlockKey(temporaryUnlockLockEnable),
            onSwitchChange = {
                onSliderChanged(
                    onUnlockTemporary,
                    cautionCountTemporary,
                    temporaryUnlockLockEnable,
                    it
                )
            },
            modifier = Modifier
                .padding(start = 22.dp, top = 10.dp, end = 22.dp)
        )
        Text(
            text = temporaryAuthorityLabel,
            modifier = Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier
                .padding(top = 20.dp)
                .padding(horizontal = 26.dp, vertical = 0.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Index 0 is the only button enabled when singleRole is true. Indexes 1 and 2 are
            // enabled only when it is false. Disabled buttons show "——" in place of a label.
            PlanButton(
                title = if (singleRole) "$userLabel" else "——",
                checked = readTemporaryAuthority(unlockRole) == 0,
                visibility = false,
                enabled = singleRole,
                modifier = Modifier.weight(1f),
                onClick = {
                    onRoleZeroClick(
                        onUnlockRoleChanged,
                        unlockRole
                    )
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Roles 1 and 2 go through the temporary-unlock check. Role 0 goes straight to
            // onRoleZeroClick.
            PlanButton(
                title = if (singleRole) "——" else "$adminLabel",
                checked = readTemporaryAuthority(unlockRole) == 1,
                visibility = false,
                enabled = !singleRole,
                modifier = Modifier.weight(1f),
                onClick = {
                    onRoleOneClick(
                        needTemporaryOpenTip,
                        onUnlockRoleChanged,
                        temporaryUnlockEnable,
                        showIsVipTips,
                        unlockRole
                    )
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            PlanButton(
                title = if (singleRole) "——" else "$bothLabel",
                checked = readTemporaryAuthority(unlockRole) == 2,
                visibility = false,
                enabled = !singleRole,
                modifier = Modifier.weight(1f),
                onClick = {
                    onRoleTwoClick(
                        needTemporaryOpenTip,
                        onUnlockRoleChanged,
                        temporaryUnlockEnable,
                        showIsVipTips,
                        unlockRole
                    )
                }
            )
        }
    }
    // The dialogs sit after the Column, so they are not laid out inside the card. Each one shows
    // only while its flag is true.
    if (readShowFrequencyDialog(frequencyDialog)) {
        // Two picker columns, built from the day items and the hour items.
        val options = listOf(
            PlanConstant.initFrequencyDayItems(),
            PlanConstant.initFrequencyHourItems(0)
        )
        // onFrequencySelected is given the enable flag and restrict index, so it can report the
        // pick through onUnlockTypeChanged.
        SelectedDialog(
            options = options,
            onDismiss = { writeShowFrequencyDialog(frequencyDialog, false) },
            onSelect = {
                onFrequencySelected(
                    onUnlockTypeChanged,
                    frequencyRestrict,
                    frequencyDialog,
                    temporaryUnlockEnable,
                    restrictIndex,
                    it
                )
            }
        )
    }
    if (readShowCountDialog(limitCountDialog)) {
        // One column of count choices. onCountSelected writes the pick into limitCount.
        val options = listOf(initLimitCountItems())
        SelectedDialog(
            options = options,
            onDismiss = { writeShowCountDialog(limitCountDialog, false) },
            onSelect = {
                onCountSelected(
                    onUnlockTypeChanged,
                    limitCount,
                    limitCountDialog,
                    temporaryUnlockEnable,
                    it
                )
            }
        )
    }
    if (readShowTimeDialog(penaltyDialog)) {
        // Two picker columns for the overtime time, hours then minutes.
        val options = listOf(
            AbsPlanFragment.initHourItems(12),
            AbsPlanFragment.initMinuteItems(0)
        )
        SelectedDialog(
            options = options,
            onDismiss = { writeShowTimeDialog(penaltyDialog, false) },
            onSelect = {
                onTimeSelected(
                    onOvertimePunishmentChanged,
                    penaltyTime,
                    penaltyDialog,
                    penaltyTimeEnable,
                    it
                )
            }
        )
    }
    // Shown whenever any handler has written a message, whether it was the VIP check or a "turn on
    // first" tip.
    readVipTipsDialog(showIsVipTips)?.let {
        NeedVipDialog(
            txt = it,
            onDismiss = { writeVipTipsDialog(showIsVipTips, null) }
        )
    }
    // Opened from the title's icon. It shows restrictFrequencyTitle, which is empty by default.
    if (readShowTemporaryDialog(showTemporaryDialog)) {
        PlanTips(
            title = title,
            tips = restrictFrequencyTitle,
            onDismiss = { writeShowTemporaryDialog(showTemporaryDialog, false) }
        )
    }
}
