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
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.plan.PlanConstant
import jsc.kit.wheel.base.WheelItem
import kotlin.math.roundToInt

/**
 * Builds 100 wheel items labelled "1" to "100". Position i carries label i + 1.
 */
fun initLimitCountItems(): Array<WheelItem> {
    return Array(100) { index -> WheelItem("${index + 1}") }
}

/**
 * 显示方式与显示频率的选择区域，包含对应的输入框、选择弹窗、会员提示和查看惩罚开关
 * @param modifier Modifier
 * @param title String
 * @param typeNames Array<String>
 * @param showCountInput Boolean
 * @param punishmentEnabled Boolean
 * @param punishmentSuffix String?
 * @param tips String
 * @param vipHint String
 * @param displayModeLabel String
 * @param frequencyLabel String
 * @param alwaysLabel String
 * @param limitFrequencyLabel String
 * @param limitCountLabel String
 * @param setFrequencyLabel String
 * @param limitCountHint String
 * @param viewPunishmentLabel String
 * @param onModeChange Function3<Int, Int, String, Unit>
 * @param onPunishmentViewChanged Function1<Boolean, Unit>
 */
@Composable
fun CommonModeTypeShow(
    modifier: Modifier,
    title: String,
    typeNames: Array<String>,
    showCountInput: Boolean = true,
    punishmentEnabled: Boolean = false,
    punishmentSuffix: String? = null,
    tips: String = "",
    vipHint: String = "\u5f00\u901a\u4f1a\u5458\u5373\u53ef\u8fdb\u884c\u6269\u5c55\u529f\u80fd\u8bbe\u7f6e",
    displayModeLabel: String = "\u663e\u793a\u65b9\u5f0f",
    frequencyLabel: String = "\u663e\u793a\u9891\u7387",
    alwaysLabel: String = "\u6c38\u4e45\u663e\u793a",
    limitFrequencyLabel: String = "\u9650\u5236\u9891\u7387",
    limitCountLabel: String = "\u9650\u5236\u6b21\u6570",
    setFrequencyLabel: String = "\u8bbe\u7f6e\u9891\u7387",
    limitCountHint: String = "\u9650\u5236\u6b21\u6570",
    viewPunishmentLabel: String = "\u67e5\u770b\u60e9\u7f5a",
    onModeChange: (frequencyCountPosition: Int, displayModePosition: Int, frequencyLimitCount: String) -> Unit,
    onPunishmentViewChanged: (Boolean) -> Unit
) {
    // Mode and frequency positions are 0 to 2 and match the three buttons in each row.
    val modeTypePosition = remember { mutableStateOf(0) }
    val frequencyIndex = remember { mutableStateOf(0) }
    val limitCount = remember { mutableStateOf("") }
    // Starts at 1f so the count input and a count report have a value before the dialog is used.
    val punishmentCircle = remember { mutableStateOf(1f) }
    val openFrequency = remember { mutableStateOf(false) }
    val openCount = remember { mutableStateOf(false) }
    val isDisplayPunishment = remember { mutableStateOf(false) }
    val needVipHint = remember { mutableStateOf<String?>(null) }
    val openTips = remember { mutableStateOf(false) }
    // These plain values follow the parameters on every recomposition, so the gating below follows
    // the caller's current flags.
    val canShowCount = showCountInput
    val canPunishmentShow = punishmentEnabled
    Column(
        modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(22.dp))
            .padding(bottom = 20.dp), horizontalAlignment = Alignment.Start
    ) {
        PlanContentTitle(
            modifier = Modifier,
            title = title,
            openTips = true,
            onTipsOpen = {
                openTips.value = true
            })
        Text(
            text = displayModeLabel,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 22.dp)
        )
        Row(
            modifier = Modifier
                .padding(top = 20.dp)
                .padding(horizontal = 22.dp)
                .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
        ) {
            val curModeTypePosition = modeTypePosition.value
            // typeNames needs at least three entries, because positions 0 to 2 are read directly.
            PlanButton(
                modifier = Modifier.weight(1f),
                label = typeNames[0],
                checked = curModeTypePosition == 0,
                enable = false
            ) {
                // Position 0 is the only mode that never needs punishmentEnabled.
                modeTypePosition.value = 0
                onModeChange(frequencyIndex.value, 0, limitCount.value)
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = typeNames[1],
                checked = curModeTypePosition == 1,
                enable = false
            ) {
                // Without punishmentEnabled the selection stays as it was and only the VIP hint
                // dialog opens.
                if (canPunishmentShow) {
                    modeTypePosition.value = 1
                    onModeChange(frequencyIndex.value, 1, limitCount.value)
                } else {
                    needVipHint.value = vipHint
                }
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = typeNames[2],
                checked = curModeTypePosition == 2,
                enable = false
            ) {
                if (canPunishmentShow) {
                    isDisplayPunishment.value = false
                    onPunishmentViewChanged(false)
                    modeTypePosition.value = 2
                    // Mode 2 first turns the punishment view off, then reports it, then reports an
                    // empty count. The stored limitCount is kept.
                    onModeChange(frequencyIndex.value, 2, "")
                } else {
                    needVipHint.value = vipHint
                }
            }
        }
        Text(
            text = frequencyLabel,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 22.dp, top = 20.dp)
        )
        Row(
            modifier = Modifier
                .padding(top = 20.dp)
                .padding(horizontal = 22.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
        ) {
            val curFrequencyPosition = frequencyIndex.value
            PlanButton(
                modifier = Modifier.weight(1f),
                label = alwaysLabel,
                checked = canShowCount && curFrequencyPosition == 0,
                enable = false
            ) {
                // When canShowCount is false, clicks do nothing and no hint is shown, unlike the
                // gated buttons.
                if (canShowCount) {
                    frequencyIndex.value = 0
                    // "Always" reports "0" as the count and leaves the stored limitCount
                    // unchanged, so choosing position 1 again reports the earlier selection.
                    onModeChange(0, modeTypePosition.value, "0")
                }
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = limitFrequencyLabel,
                checked = canShowCount && curFrequencyPosition == 1,
                enable = false
            ) {
                if (canShowCount) {
                    if (canPunishmentShow) {
                        frequencyIndex.value = 1
                        onModeChange(1, modeTypePosition.value, limitCount.value)
                    } else {
                        needVipHint.value = vipHint
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = limitCountLabel,
                checked = canShowCount && curFrequencyPosition == 2,
                enable = false
            ) {
                if (canShowCount) {
                    if (canPunishmentShow) {
                        frequencyIndex.value = 2
                        // Sends the count as Float.toString, so the initial 1f arrives as "1.0",
                        // while the input below shows the rounded "1".
                        onModeChange(2, modeTypePosition.value, punishmentCircle.value.toString())
                    } else {
                        needVipHint.value = vipHint
                    }
                }
            }
        }
        val inputModifier = Modifier
            .padding(start = 50.dp, top = 14.dp, end = 50.dp)
            .fillMaxWidth()
        // Position 0 shows a placeholder. Position 1 shows the joined selection with its suffix.
        // Position 2 shows the count as a whole number.
        if (canShowCount) {
            if (frequencyIndex.value == 0) {
                PlanInput(inputModifier, "-", "") {}
            }
            if (frequencyIndex.value == 1) {
                PlanInput(inputModifier, limitCount.value, setFrequencyLabel, punishmentSuffix) {
                    openFrequency.value = true
                }
            } else if (frequencyIndex.value == 2) {
                PlanInput(inputModifier, punishmentCircle.value.roundToInt().toString(), limitCountHint, null) {
                    openCount.value = true
                }
            }
        } else {
            // 不可设置频率时只显示占位输入框
            PlanInput(inputModifier, "-", "") {}
        }
        Row(
            modifier = Modifier.padding(start = 22.dp, top = 10.dp, end = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = viewPunishmentLabel,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            PlanSwitch(Modifier, isDisplayPunishment.value) { checked ->
                if (canPunishmentShow) {
                    isDisplayPunishment.value = checked
                    onPunishmentViewChanged(checked)
                } else {
                    needVipHint.value = vipHint
                }
            }
        }
    }
    // The dialogs sit outside the Column and are shown only while their flag is set. Dismissing or
    // confirming clears the flag.
    if (openFrequency.value) {
        SelectedDialog(
            listOf(PlanConstant.initFrequencyDayItems(), PlanConstant.initFrequencyHourItems(0)),
            { openFrequency.value = false }
        ) { pairs ->
            limitCount.value = pairs.joinToString(",") { it.first.toString() }
            openFrequency.value = false
            // Selecting always reports frequency position 1, whatever frequencyIndex currently
            // holds.
            onModeChange(1, modeTypePosition.value, limitCount.value)
        }
    }
    if (openCount.value) {
        SelectedDialog(listOf(initLimitCountItems()), { openCount.value = false }) { pairs ->
            punishmentCircle.value = ((pairs[0].first as Int) + 1).toFloat()
            openCount.value = false
            onModeChange(2, modeTypePosition.value, punishmentCircle.value.toString())
        }
    }
    // Any non-null hint opens the dialog. Clearing it to null on dismiss closes it.
    if (needVipHint.value != null) {
        NeedVipDialog(needVipHint.value!!) {
            needVipHint.value = null
        }
    }
    if (openTips.value) {
        PlanTips(title, tips) {
            openTips.value = false
        }
    }
}
