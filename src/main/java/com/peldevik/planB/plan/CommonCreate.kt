/*
 * Builds Compose cards of plan settings (display mode and frequency, temporary unlock, safety
 * options and lock type) and the wheel-picker dialog they share. CommonModeTypeShow and
 * CommonModeCreateUiTemporary keep their values in remembered MutableState and report each
 * accepted change through callback parameters. CommonModeCreateUiSafe takes its values as
 * parameters and keeps only dialog flags. Most taps pass a gate first: when a VIP or prerequisite
 * check fails, a hint string is stored instead of changing the setting. Pickers open
 * SelectedDialog, whose WheelItemView columns fill an array of (label, index) pairs; the
 * confirming handler joins the labels or uses an index, then clears its own open flag. Small
 * private read/write helpers and handler functions take the states as arguments so the same logic
 * can run outside the composables.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.peldevik.planB.ui.common.PlanSlider
import com.peldevik.planB.ui.main.AbsPlanFragment
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.peldevik.planB.web.http.ImFriend
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.ui.window.Dialog
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.LockMode
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import jsc.kit.wheel.base.WheelItemView

/**
 * Builds 100 wheel items labelled "1" to "100", so the item at index i shows i + 1. The count
 * pickers turn a picked index back into a count by adding one; for example, index 4 gives 5.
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
    // Selected display mode, an index into typeNames. The three mode buttons read typeNames[0] to
    // typeNames[2], so the array needs at least three entries. Like every state here, it is
    // remembered without keys: it survives recomposition and is never reset from parameters.
    val modeTypePosition = remember { mutableStateOf(0) }
    // Frequency position: 0 for always, 1 for a frequency limit, 2 for a count limit. It is the
    // first argument of every onModeChange call and also chooses which input is drawn below.
    val frequencyIndex = remember { mutableStateOf(0) }
    // Joined label text from the frequency picker. It stays empty until the frequency dialog is
    // first confirmed, which is the only place that sets it.
    val limitFrequency = remember { mutableStateOf("") }
    // Count limit kept as a Float. It is always shown and reported through roundToInt, so the
    // starting 1f appears as "1".
    val limitCount = remember { mutableStateOf(1f) }
    // openFrequency and openCount show the two picker dialogs after the Column. Each is set by
    // tapping its input and cleared by either callback of its dialog.
    val openFrequency = remember { mutableStateOf(false) }
    val openCount = remember { mutableStateOf(false) }
    // Local state of the punishment-view switch. The switch itself changes it, and choosing mode 2
    // forces it to false.
    val isDisplayPunishment = remember { mutableStateOf(false) }
    // A non-null text shows NeedVipDialog with that text. Every blocked tap stores vipHint here,
    // and the dialog's button sets it back to null.
    val needVipHint = remember { mutableStateOf<String?>(null) }
    val openTips = remember { mutableStateOf(false) }
    // Plain copies of the parameters, read again on each composition, so a caller that changes
    // showCountInput or punishmentEnabled changes the gates at once. canPunishmentShow gates modes
    // 1 and 2, frequency positions 1 and 2, and the punishment switch.
    val canShowCount = showCountInput
    val canPunishmentShow = punishmentEnabled
    Column(
        modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(22.dp))
            .padding(bottom = 20.dp), horizontalAlignment = Alignment.Start
    ) {
        // Title row. Its tips icon only raises openTips; the PlanTips dialog at the end then shows
        // title with tips.
        PlanContentTitle(
            modifier = Modifier,
            title = title,
            showIcon = true,
            onTipsClick = {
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
            // Read once so that all three mode buttons compare against the same value during this
            // composition.
            val curModeTypePosition = modeTypePosition.value
            PlanButton(
                modifier = Modifier.weight(1f),
                label = typeNames[0],
                checked = curModeTypePosition == 0,
            ) {
                // Mode 0 has no gate. The call passes the stored limitFrequency as the third
                // argument, whatever frequencyIndex currently is.
                modeTypePosition.value = 0
                onModeChange(frequencyIndex.value, 0, limitFrequency.value)
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = typeNames[1],
                checked = curModeTypePosition == 1,
            ) {
                // When this gate fails, no state changes and no callback runs; only the hint
                // dialog opens.
                if (canPunishmentShow) {
                    modeTypePosition.value = 1
                    onModeChange(frequencyIndex.value, 1, limitFrequency.value)
                } else {
                    needVipHint.value = vipHint
                }
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = typeNames[2],
                checked = curModeTypePosition == 2,
            ) {
                if (canPunishmentShow) {
                    // The punishment switch below checks only canPunishmentShow, so it can be
                    // turned back on while mode 2 stays selected.
                    isDisplayPunishment.value = false
                    onPunishmentViewChanged(false)
                    modeTypePosition.value = 2
                    // Mode 2 first turns the punishment view off, then reports it, then reports an
                    // empty count. The stored limitFrequency is kept.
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
            // Each frequency button's checked state also needs canShowCount. With counting
            // disabled, no frequency button looks selected even though frequencyIndex stays at 0.
            PlanButton(
                modifier = Modifier.weight(1f),
                label = alwaysLabel,
                checked = canShowCount && curFrequencyPosition == 0,
            ) {
                // Without canShowCount a tap is ignored silently: no state change, no callback and
                // no hint, unlike the VIP gates.
                if (canShowCount) {
                    frequencyIndex.value = 0
                    // "Always" reports "0" as the count and leaves the stored limitFrequency
                    // unchanged, so choosing position 1 again reports the earlier selection.
                    onModeChange(0, modeTypePosition.value, "0")
                }
            }
            Spacer(Modifier.width(8.dp))
            PlanButton(
                modifier = Modifier.weight(1f),
                label = limitFrequencyLabel,
                checked = canShowCount && curFrequencyPosition == 1,
            ) {
                if (canShowCount) {
                    if (canPunishmentShow) {
                        // Position 1 reports the stored frequency text, which is still empty if
                        // the frequency dialog has never been confirmed.
                        frequencyIndex.value = 1
                        onModeChange(1, modeTypePosition.value, limitFrequency.value)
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
            ) {
                if (canShowCount) {
                    if (canPunishmentShow) {
                        frequencyIndex.value = 2
                        // Sends the count rounded, as the input below shows it ("1").
                        onModeChange(2, modeTypePosition.value, limitCount.value.roundToInt().toString())
                    } else {
                        needVipHint.value = vipHint
                    }
                }
            }
        }
        // Shared layout for whichever input is drawn below; only one input is emitted per
        // composition.
        val inputModifier = Modifier
            .padding(start = 50.dp, top = 14.dp, end = 50.dp)
            .fillMaxWidth()
        if (canShowCount) {
            // For the values 0 to 2, exactly one of the branches applies. Position 0 shows a "-"
            // placeholder whose click does nothing.
            if (frequencyIndex.value == 0) {
                PlanInput(inputModifier, "-", "") {}
            }
            if (frequencyIndex.value == 1) {
                // Shows the joined frequency, with punishmentSuffix as the fourth argument.
                // Tapping opens the two-column frequency picker.
                PlanInput(inputModifier, limitFrequency.value, setFrequencyLabel, punishmentSuffix) {
                    openFrequency.value = true
                }
            } else if (frequencyIndex.value == 2) {
                // Shows the rounded count and opens the 1-to-100 picker on tap. No suffix is
                // passed here.
                PlanInput(inputModifier, limitCount.value.roundToInt().toString(), limitCountHint, null) {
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
            // The switch shows local state only. A tap is applied and reported only when
            // canPunishmentShow is true; otherwise the hint appears and the switch keeps its old
            // value.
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
    // Dialogs are emitted after the Column, so they sit outside the card layout. The frequency
    // picker has a day column and an hour column from PlanConstant, in that order.
    if (openFrequency.value) {
        SelectedDialog(
            listOf(PlanConstant.initFrequencyDayItems(), PlanConstant.initFrequencyHourItems(0)),
            { openFrequency.value = false }
        ) { pairs ->
            limitFrequency.value = pairs.joinToString("") { it?.first.toString() }
            // Labels are joined in column order and stored with no zero adjustment. Position 1 is
            // sent because this dialog can only be opened from the position-1 input.
            openFrequency.value = false
            onModeChange(1, modeTypePosition.value, limitFrequency.value)
        }
    }
    if (openCount.value) {
        SelectedDialog(listOf(initLimitCountItems()), { openCount.value = false }) { pairs ->
            limitCount.value = (pairs[0]!!.second + 1).toFloat()
            // The line above stores the picked index plus one, so index 9 gives 10f, reported here
            // as "10". The !! relies on the single column's slot being filled, which
            // SelectedDialogContent does for a non-empty list.
            openCount.value = false
            onModeChange(2, modeTypePosition.value, limitCount.value.roundToInt().toString())
        }
    }
    // Shown while a hint text is stored. Confirming the dialog sets the text back to null, which
    // hides it.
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

@Composable
internal fun AnyInputField(
    title: String,
    content: String,
    additionalText: String? = null,
    singleLine: Boolean = false,
    onChange: (String) -> Unit
) {

}

@Composable
internal fun DateSelection() {

}

/** An entry of a plan check list. */
class PlanListData

@Composable
private fun CheckList(
    items: List<PlanListData>,
) {

}

@Composable
private fun TaskTitle(
    enabled: Boolean,
    isFavorite: Boolean,
    onFavoriteClick: () -> Unit,
    content: String,
    onChange: (String) -> Unit,
) {

}

@Composable
private fun TaskDescription(
    enabled: Boolean,
    isFavorite: Boolean,
    onFavoriteClick: () -> Unit,
    content: String,
    modifier: Modifier = Modifier,
    text: String? = null,
    singleLine: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
    onChange: (String) -> Unit,
) {

}

@Composable
private fun EventNote(
    content: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {

}

@Composable
private fun ReminderItem(
    icon: ImageVector,
    text: String,
    trackedState: List<Boolean> = emptyList(),
    onReminderChanged: (Int) -> Unit
) {

}

/**
 * State wrappers for the mode helpers below: each getter returns the state's value and each setter
 * assigns it, with no checks. getText and getFallbackText do the same thing, as do setFallbackText
 * and setTimeText.
 */
private fun getMode(iMode: MutableState<Int>) = iMode.value
private fun setMode(iMode: MutableState<Int>, mode: Int) {
    iMode.value = mode
}

private fun getSubMode(iSubMode: MutableState<Int>) = iSubMode.value
private fun setSubMode(iSubMode: MutableState<Int>, subMode: Int) {
    iSubMode.value = subMode
}

private fun getText(iText: MutableState<String>) = iText.value
private fun getFallbackText(iText: MutableState<String>) = iText.value
private fun setFallbackText(iText: MutableState<String>, backupText: String) {
    iText.value = backupText
}
private fun setTimeText(iText: MutableState<String>, timeText: String) {
    iText.value = timeText
}

private fun getFloatValue(iFloatValue: MutableState<Float>) = iFloatValue.value
private fun setFloatValue(iFloatValue: MutableState<Float>, floatValue: Float) {
    iFloatValue.value = floatValue
}

private fun getEnabled(iEnabled: MutableState<Boolean>) = iEnabled.value
private fun setEnabled(iEnabled: MutableState<Boolean>, enabled: Boolean) {
    iEnabled.value = enabled
}

private fun getChecked(iChecked: MutableState<Boolean>) = iChecked.value
private fun setChecked(iChecked: MutableState<Boolean>, checked: Boolean) {
    iChecked.value = checked
}

private fun getVisible(iVisible: MutableState<Boolean>) = iVisible.value
private fun setVisible(iVisible: MutableState<Boolean>, visible: Boolean) {
    iVisible.value = visible
}

private fun getExpanded(iExpanded: MutableState<Boolean>) = iExpanded.value
private fun setExpanded(iExpanded: MutableState<Boolean>, expanded: Boolean) {
    iExpanded.value = expanded
}

/**
 * Sets mode 0, then reports mode, sub-mode and a value that depends on the current sub-mode: null
 * for 0, the stored text for 1, the rounded float for 2 (3.6f gives "4"). A sub-mode outside 0 to
 * 2 matches no branch, so nothing is sent.
 */
private fun applyModeZero(
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iMode: MutableState<Int>,
    iSubMode: MutableState<Int>,
    iString: MutableState<String>,
    iFloat: MutableState<Float>
) {
    setMode(iMode, 0)
    when(getSubMode(iSubMode)) {
        0 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), null
        )
        1 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), getText(iString)
        )
        2 -> sendModeData(
            getMode(iMode),
            getSubMode(iSubMode),
            getFloatValue(iFloat).roundToInt().toString()
        )
    }
}

private fun applyModeOne(
    toggled: Boolean, backupText: String,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iFallbackText: MutableState<String>,
    iMode: MutableState<Int>,
    iSubMode: MutableState<Int>,
    iString: MutableState<String>,
    iFloat: MutableState<Float>
) {
    // When not toggled, only the backup text is restored into iFallbackText. The mode is left unchanged
    // and nothing is sent.
    if (!toggled) {
        setFallbackText(iFallbackText, backupText)
        return
    }
    // Same dispatch on the sub-mode as applyModeZero, but with mode 1. The mode is written first,
    // so getMode returns 1 in each call.
    setMode(iMode, 1)
    when (getSubMode(iSubMode)) {
        0 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), null
        )
        1 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), getText(iString)
        )
        2 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode),
            getFloatValue(iFloat).roundToInt().toString()
        )
    }
}

/**
 * When toggled, sets mode 2 and reports it with a null value whatever the sub-mode is, then hides
 * the visibility state and reports false. The mode data goes out before the visibility, the
 * reverse of the mode-2 button in CommonModeTypeShow.
 */
private fun applyModeTwo(
    toggled: Boolean, backupText: String,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    sendModeVisibilityData: (isVisible: Boolean) -> Unit,
    iFallbackText: MutableState<String>,
    iMode: MutableState<Int>,
    mSubMode: MutableState<Int>,
    mVisible: MutableState<Boolean>
) {
    if (!toggled) {
        setFallbackText(iFallbackText, backupText)
        return
    }
    setMode(iMode, 2)
    sendModeData(getMode(iMode), getSubMode(mSubMode), null)
    setVisible(mVisible, false)
    sendModeVisibilityData(false)
}

/**
 * Has no mode gate. A checked toggle sets sub-mode 0 and sends a null value; an unchecked toggle
 * does nothing.
 */
private fun applyToggleA(
    checked: Boolean,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iSubMode: MutableState<Int>,
    iMode: MutableState<Int>
) {
    if (checked) {
        setSubMode(iSubMode, 0)
        sendModeData(getMode(iMode), getSubMode(iSubMode), null)
    }
}

private fun applyToggleB(
    modeOn: Boolean, backupText: String,
    checked: Boolean,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iSubMode: MutableState<Int>,
    iFallbackText: MutableState<String>,
    iMode: MutableState<Int>,
    iString: MutableState<String>
) {
    // With the mode off, only the fallback text is written; the sub-mode is untouched and nothing
    // is sent.
    if (!modeOn) {
        setFallbackText(iFallbackText, backupText)
        return
    }
    // Only a checked toggle selects sub-mode 1 and sends the stored text. Unchecking leaves the
    // sub-mode as it was.
    if (checked) {
        setSubMode(iSubMode, 1)
        sendModeData(getMode(iMode), getSubMode(iSubMode), getText(iString))
    }
}

private fun applyToggleC(
    modeOn: Boolean, backupText: String,
    checked: Boolean,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iSubMode: MutableState<Int>,
    iFallbackText: MutableState<String>,
    iMode: MutableState<Int>,
    iFloat: MutableState<Float>
) {
    if (!modeOn) {
        setFallbackText(iFallbackText, backupText)
        return
    }
    // Selects sub-mode 2 and sends the float rounded, so 2.5f goes out as "3".
    if (checked) {
        setSubMode(iSubMode, 2)
        sendModeData(
            getMode(iMode),
            getSubMode(iSubMode),
            getFloatValue(iFloat).roundToInt().toString()
        )
    }
}

private fun applyDismiss(
    modeOn: Boolean, backupText: String,
    sendModeVisibilityData: (isVisible: Boolean) -> Unit,
    iFallbackText: MutableState<String>,
    iMode: MutableState<Int>,
    iVisible: MutableState<Boolean>,
    visible: Boolean
) {
    if (!modeOn) {
        setFallbackText(iFallbackText, backupText)
        return
    }
    // In mode 2, visibility changes are ignored, which keeps the hidden state that applyModeTwo
    // set.
    if (getMode(iMode) == 2) {
        return
    }
    // The state is written before the callback, so the stored and reported visibility agree.
    setVisible(iVisible, visible)
    sendModeVisibilityData(visible)
}

private fun onTimeSelected(
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iString: MutableState<String>,
    mEnabled: MutableState<Boolean>,
    iMode: MutableState<Int>,
    pair: Array<Pair<String, Any>?>
) {
    // A zero duration is raised to one hour
    val timeText = pair.joinToString(separator = "") { it?.first.toString() }.let {
        if (it == "00天00时")
            "00天01时"
        else
            it
    }
    // The text is stored first and then read back for the callback, so the adjusted value is the
    // one sent.
    setTimeText(iString, timeText)
    // Clears mEnabled once a time has been picked.
    setEnabled(mEnabled, false)
    // The sub-mode sent is always 1, regardless of any stored sub-mode; only the mode comes from
    // iMode.
    sendModeData(getMode(iMode), 1, getText(iString))
}

private fun onValueSelected(
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iFloat: MutableState<Float>,
    iChecked: MutableState<Boolean>,
    iMode: MutableState<Int>,
    pair: Array<Pair<String, Any>?>
) {
    // The labels must join into text that toFloat accepts; otherwise a NumberFormatException is
    // thrown before any state changes.
    val value = pair.joinToString("") { it?.first.toString() }
    setFloatValue(iFloat, value.toFloat())
    // iChecked is cleared before the value is sent.
    setChecked(iChecked, false)
    // The sub-mode sent is always 2. roundToInt rounds ties upward, so
    // 12.5 is sent as "13".
    sendModeData(
        getMode(iMode), 2,
        getFloatValue(iFloat).roundToInt().toString()
    )
}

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
    // Master switch. Most other controls check it and show needTemporaryOpenTip while it is off.
    val temporaryUnlockEnable = remember { mutableStateOf(false) } // 临时开锁开关
    // The restrictIndex parameter seeds this state on first composition and is shadowed from here
    // on, so later parameter values are ignored.
    val restrictIndex = remember { mutableStateOf(restrictIndex) } // 0: 限制频率, 1: 限制次数
    val frequencyRestrict =
        remember { mutableStateOf("") } // 频率限制
    val limitCount = remember { mutableStateOf(1f) } // 限制次数
    val frequencyDialog = remember { mutableStateOf(false) }
    val limitCountDialog = remember { mutableStateOf(false) }
    // Starts at the role whose button is enabled: 0 with singleRole, otherwise 1 for the admin
    // button.
    val unlockRole = remember { mutableStateOf(if (singleRole) 0 else 1) } // 临时开锁权限
    val penaltyTimeEnable = remember { mutableStateOf(false) } // 超时惩罚开关
    val penaltyTime = remember { mutableStateOf("") } // 超时惩罚时间
    val penaltyDialog = remember { mutableStateOf(false) } // 超时惩罚弹窗
    val temporaryUnlockLockEnable = remember { mutableStateOf(false) } // 临时开锁抵押钥匙开关
    val cautionCountTemporary = remember { mutableStateOf(1f) } // 临时开锁抵押钥匙数量
    // Any text stored here shows NeedVipDialog. It carries both the membership text and the
    // needTemporaryOpenTip and needOvertimeOpenTip prompts.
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
                                // A non-VIP user gets the membership text. The switch keeps its
                                // value and no callback runs.
                                writeVipTipsDialog(showIsVipTips, "开通会员即可进行扩展功能设置")
                                return@PlanSwitch
                            }
                            writeTemporaryUnlockEnable(temporaryUnlockEnable, it)
                            if (readRestrictIndex(restrictIndex) == 0) {
                                // The switch value was written just above, so the callback reads
                                // the new value. Index 0 sends the frequency text; any other index
                                // sends the count rounded.
                                onUnlockTypeChanged(
                                    readTemporaryUnlockEnable(temporaryUnlockEnable),
                                    readRestrictIndex(restrictIndex),
                                    readFrequencyRestrict(frequencyRestrict)
                                )
                            } else {
                                onUnlockTypeChanged(
                                    readTemporaryUnlockEnable(temporaryUnlockEnable),
                                    readRestrictIndex(restrictIndex),
                                    readCountRestrict(limitCount).roundToInt().toString()
                                )
                            }
                            if (!it) {
                                // Turning the switch off reports first, then resets every
                                // sub-setting to its starting value. None of
                                // onOvertimePunishmentChanged, onUnlockTemporary or
                                // onUnlockRoleChanged is called for these resets.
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
                onTipsClick = {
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
            // The restriction buttons hand their states to handlers that check the master switch
            // before changing restrictIndex.
            PlanButton(
                label = frequencyLabel,
                checked = readRestrictIndex(restrictIndex) == 0,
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
                label = restrictCountLabel,
                checked = readRestrictIndex(restrictIndex) == 1,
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
        // The input drawn matches restrictIndex; for any value other than 0 or 1, no input is
        // drawn.
        if (readRestrictIndex(restrictIndex) == 0) {
            PlanInput(
                text = readFrequencyRestrict(frequencyRestrict),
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
            // The count input opens its picker directly, without the master-switch check that the
            // frequency input applies.
            PlanInput(
                text = readCountRestrict(limitCount).roundToInt().toString(),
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
            // The overtime switch checks VIP first and then the master switch, through
            // onOvertimeSwitchChanged.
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
        // Always drawn. Its tap is gated by the overtime switch and shows needOvertimeOpenTip
        // while that switch is off.
        PlanInput(
            text = readOvertimePunishment(penaltyTime),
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
        // Range ends at 50f. The key switch is passed as the enabled argument, and each change is
        // stored and reported through onSliderChanged.
        PlanSlider(
            title = unlockKeyCountLabel,
            value = readTemporaryUnlockKeyCount(cautionCountTemporary),
            maxValue = 50f,
            steps = 50,
            enabled = readTemporaryUnlockKey(temporaryUnlockLockEnable),
            onValueChange = {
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
            // With singleRole, only the first button is enabled and labelled. Otherwise the first
            // shows "——" and is disabled, while the other two are enabled.
            PlanButton(
                label = if (singleRole) "$userLabel" else "——",
                checked = readTemporaryAuthority(unlockRole) == 0,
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
            PlanButton(
                label = if (singleRole) "——" else "$adminLabel",
                checked = readTemporaryAuthority(unlockRole) == 1,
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
                label = if (singleRole) "——" else "$bothLabel",
                checked = readTemporaryAuthority(unlockRole) == 2,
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
    // Same day and hour columns as the picker in CommonModeTypeShow. Confirmation goes through
    // onFrequencySelected, which also clears the flag.
    if (readShowFrequencyDialog(frequencyDialog)) {
        val options = listOf(
            PlanConstant.initFrequencyDayItems(),
            PlanConstant.initFrequencyHourItems(0)
        )
        SelectedDialog(
            items = options,
            onDismissRequest = { writeShowFrequencyDialog(frequencyDialog, false) },
            onConfirmation = {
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
    // A single 1-to-100 column; onCountSelected stores the picked index plus one.
    if (readShowCountDialog(limitCountDialog)) {
        val options = listOf(initLimitCountItems())
        SelectedDialog(
            items = options,
            onDismissRequest = { writeShowCountDialog(limitCountDialog, false) },
            onConfirmation = {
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
    // The overtime picker's columns come from AbsPlanFragment, hours first and minutes second, and
    // onOvertimeSelected joins them in that order.
    if (readShowTimeDialog(penaltyDialog)) {
        val options = listOf(
            AbsPlanFragment.initHourItems(12),
            AbsPlanFragment.initMinuteItems(0)
        )
        SelectedDialog(
            items = options,
            onDismissRequest = { writeShowTimeDialog(penaltyDialog, false) },
            onConfirmation = {
                onOvertimeSelected(
                    onOvertimePunishmentChanged,
                    penaltyTime,
                    penaltyDialog,
                    penaltyTimeEnable,
                    it
                )
            }
        )
    }
    // let draws the dialog only for a non-null text; the dialog's button stores null to hide it.
    readVipTipsDialog(showIsVipTips)?.let {
        NeedVipDialog(
            tips = it,
            onClick = { writeVipTipsDialog(showIsVipTips, null) }
        )
    }
    // The tips dialog shows restrictFrequencyTitle as its content.
    if (readShowTemporaryDialog(showTemporaryDialog)) {
        PlanTips(
            title = title,
            content = restrictFrequencyTitle,
            onDismiss = { writeShowTemporaryDialog(showTemporaryDialog, false) }
        )
    }
}

// State accessors of the temporary-unlock card: they only read or set the state's value.
private fun readVipTipsDialog(state: MutableState<String?>) = state.value
private fun writeVipTipsDialog(state: MutableState<String?>, value: String?) { state.value = value }
private fun readTemporaryUnlockEnable(state: MutableState<Boolean>) = state.value
private fun writeTemporaryUnlockEnable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRestrictIndex(state: MutableState<Int>) = state.value
private fun writeRestrictIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFrequencyRestrict(state: MutableState<String>) = state.value
private fun writeFrequencyRestrict(state: MutableState<String>, value: String) { state.value = value }
private fun readCountRestrict(state: MutableState<Float>) = state.value
private fun writeCountRestrict(state: MutableState<Float>, value: Float) { state.value = value }
private fun readOvertimePunishmentEnable(state: MutableState<Boolean>) = state.value
private fun writeOvertimePunishmentEnable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOvertimePunishment(state: MutableState<String>) = state.value
private fun writeOvertimePunishment(state: MutableState<String>, value: String) { state.value = value }
private fun readTemporaryUnlockKey(state: MutableState<Boolean>) = state.value
private fun writeTemporaryUnlockKey(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTemporaryUnlockKeyCount(state: MutableState<Float>) = state.value
private fun writeTemporaryUnlockKeyCount(state: MutableState<Float>, value: Float) { state.value = value }
private fun readTemporaryAuthority(state: MutableState<Int>) = state.value
private fun writeTemporaryAuthority(state: MutableState<Int>, value: Int) { state.value = value }
private fun readShowTemporaryDialog(state: MutableState<Boolean>) = state.value
private fun writeShowTemporaryDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowCountDialog(state: MutableState<Boolean>) = state.value
private fun writeShowCountDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowFrequencyDialog(state: MutableState<Boolean>) = state.value
private fun writeShowFrequencyDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowTimeDialog(state: MutableState<Boolean>) = state.value
private fun writeShowTimeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Handlers of the temporary-unlock card. Every control needs the temporary unlock on first (else
// the tip shows); the switches also need VIP.
private fun onSelectRestrictZero(tip: String, callback: (Boolean, Int, String) -> Unit, enable: MutableState<Boolean>, vipTips: MutableState<String?>, index: MutableState<Int>, freq: MutableState<String>) {
    // writeVipTipsDialog returns Unit, so returning it both shows the tip and leaves the handler,
    // with the index and callback untouched.
    if (!readTemporaryUnlockEnable(enable)) return writeVipTipsDialog(vipTips, tip)
    writeRestrictIndex(index, 0)
    // true is passed as a constant because the guard above has just confirmed that the switch is
    // on.
    callback(true, 0, readFrequencyRestrict(freq))
}

private fun onSelectRestrictOne(tip: String, callback: (Boolean, Int, String) -> Unit, enable: MutableState<Boolean>, vipTips: MutableState<String?>, index: MutableState<Int>, count: MutableState<Float>) {
    if (!readTemporaryUnlockEnable(enable)) return writeVipTipsDialog(vipTips, tip)
    writeRestrictIndex(index, 1)
    // The count goes out rounded as text, so a stored 7f is sent as "7".
    callback(true, 1, readCountRestrict(count).roundToInt().toString())
}

/**
 * Opens the frequency picker only while the master switch is on.
 */
private fun onFrequencyInputClick(tip: String, enable: MutableState<Boolean>, vipTips: MutableState<String?>, dialog: MutableState<Boolean>) {
    if (!readTemporaryUnlockEnable(enable)) return writeVipTipsDialog(vipTips, tip)
    writeShowFrequencyDialog(dialog, true)
}

private fun onOvertimeSwitchChanged(vip: Boolean, tip: String, callback: (Boolean, String) -> Unit, vipTips: MutableState<String?>, tmpEnable: MutableState<Boolean>, penaltyEnable: MutableState<Boolean>, penaltyTime: MutableState<String>, checked: Boolean) {
    // VIP is checked before the master switch, so a non-VIP user sees the membership text even
    // while temporary unlock is off.
    if (!vip) return writeVipTipsDialog(vipTips, "开通会员即可进行扩展功能设置")
    if (!readTemporaryUnlockEnable(tmpEnable)) return writeVipTipsDialog(vipTips, tip)
    writeOvertimePunishmentEnable(penaltyEnable, checked)
    // Turning the switch off clears the time before the callback, so the parent receives false
    // with an empty string.
    if (!checked) writeOvertimePunishment(penaltyTime, "")
    callback(checked, readOvertimePunishment(penaltyTime))
}

private fun onTimeInputClick(tip: String, penaltyEnable: MutableState<Boolean>, vipTips: MutableState<String?>, dialog: MutableState<Boolean>) {
    // Gated on the overtime switch alone. That switch can only be turned on while the master
    // switch is on, and turning the master switch off resets it to false.
    if (!readOvertimePunishmentEnable(penaltyEnable)) return writeVipTipsDialog(vipTips, tip)
    writeShowTimeDialog(dialog, true)
}

private fun onTemporaryKeySwitchChanged(vip: Boolean, tip: String, callback: (Boolean, Int) -> Unit, vipTips: MutableState<String?>, tmpEnable: MutableState<Boolean>, keyEnable: MutableState<Boolean>, keyCount: MutableState<Float>, checked: Boolean) {
    if (!vip) return writeVipTipsDialog(vipTips, "开通会员即可进行扩展功能设置")
    if (!readTemporaryUnlockEnable(tmpEnable)) return writeVipTipsDialog(vipTips, tip)
    writeTemporaryUnlockKey(keyEnable, checked)
    // Turning the key switch off resets the count to 1 before reporting, so the callback then gets
    // false and 1.
    if (!checked) writeTemporaryUnlockKeyCount(keyCount, 1f)
    callback(checked, readTemporaryUnlockKeyCount(keyCount).roundToInt())
}

private fun onSliderChanged(callback: (Boolean, Int) -> Unit, keyCount: MutableState<Float>, keyEnable: MutableState<Boolean>, value: Float) {
    // No gate here; the slider is given the key switch as its enabled argument. The value is
    // stored unrounded and reported rounded, so 12.6f is kept and 13 is sent.
    writeTemporaryUnlockKeyCount(keyCount, value)
    callback(readTemporaryUnlockKey(keyEnable), value.roundToInt())
}

private fun onRoleZeroClick(callback: (Int) -> Unit, role: MutableState<Int>) {
    // Role 0 has no master-switch check, unlike roles 1 and 2.
    writeTemporaryAuthority(role, 0)
    callback(0)
}

private fun onRoleOneClick(tip: String, callback: (Int) -> Unit, tmpEnable: MutableState<Boolean>, vipTips: MutableState<String?>, role: MutableState<Int>) {
    if (!readTemporaryUnlockEnable(tmpEnable)) return writeVipTipsDialog(vipTips, tip)
    writeTemporaryAuthority(role, 1)
    callback(1)
}

private fun onRoleTwoClick(tip: String, callback: (Int) -> Unit, tmpEnable: MutableState<Boolean>, vipTips: MutableState<String?>, role: MutableState<Int>) {
    if (!readTemporaryUnlockEnable(tmpEnable)) return writeVipTipsDialog(vipTips, tip)
    writeTemporaryAuthority(role, 2)
    callback(2)
}

// The picked labels are joined as they show ("05天03时"); a zero frequency becomes one hour.
private fun onFrequencySelected(callback: (Boolean, Int, String) -> Unit, freq: MutableState<String>, dialog: MutableState<Boolean>, enable: MutableState<Boolean>, index: MutableState<Int>, selected: Array<Pair<String, Int>?>) {
    val text = selected.joinToString("") { it?.first.toString() }
    writeFrequencyRestrict(freq, if (text == "00天00时") "00天01时" else text)
    writeShowFrequencyDialog(dialog, false)
    // The index is read from state, so it is whichever restriction is selected when the dialog
    // confirms.
    callback(readTemporaryUnlockEnable(enable), readRestrictIndex(index), readFrequencyRestrict(freq))
}

// The count is the picked index + 1 (the items run from 1).
private fun onCountSelected(callback: (Boolean, Int, String) -> Unit, count: MutableState<Float>, dialog: MutableState<Boolean>, enable: MutableState<Boolean>, selected: Array<Pair<String, Int>?>) {
    // A null slot counts as index 0 and gives 1f.
    writeCountRestrict(count, ((selected[0]?.second ?: 0) + 1).toFloat())
    writeShowCountDialog(dialog, false)
    // Restriction index 1 is sent as a constant, since the count picker can only be opened from
    // the index-1 input.
    callback(readTemporaryUnlockEnable(enable), 1, readCountRestrict(count).roundToInt().toString())
}

// The overtime is joined as "HH时MM分"; zero becomes one minute.
private fun onOvertimeSelected(onOvertime: (Boolean, String) -> Unit, penaltyTime: MutableState<String>, dialog: MutableState<Boolean>, penaltyEnable: MutableState<Boolean>, selected: Array<Pair<String, Int>?>) {
    val text = selected.joinToString("") { it?.first.toString() }
    writeOvertimePunishment(penaltyTime, if (text == "00时00分") "00时01分" else text)
    writeShowTimeDialog(dialog, false)
    // Reports the overtime switch state as stored, together with the adjusted time.
    onOvertime(readOvertimePunishmentEnable(penaltyEnable), readOvertimePunishment(penaltyTime))
}

/**
 * Read and write wrappers for the date-cycle and interval states used by the handlers below; each
 * only reads or assigns value. CommonModeCreateUiTemporaryLambda111 and
 * CommonModeCreateUiTemporaryLambda112 do the same on a Boolean state.
 */
private fun readActiveDateCycle(state: MutableState<Boolean>): Boolean = state.value

private fun writeActiveDateCycle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActiveDateChoiceIndex(state: MutableState<Int>): Int = state.value

private fun writeActiveDateChoiceIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readActiveDateCustomAtIntervalWeekFlag(state: MutableState<String>): String = state.value

private fun writeActiveDateCustomAtIntervalWeekFlag(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readActiveDateSpecificDayFlag(state: MutableState<Float>): Float = state.value

private fun writeActiveDateSpecificDayFlag(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readActiveDateCycleAtWeek(state: MutableState<Boolean>): Boolean = state.value

private fun writeActiveDateCycleAtWeek(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActiveDateSpecificDay(state: MutableState<Boolean>): Boolean = state.value

private fun writeActiveDateSpecificDay(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActiveDateChoiceAtWeekIndex(state: MutableState<Int>): Int = state.value

private fun writeActiveDateChoiceAtWeekIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readIntervalCycle(state: MutableState<Boolean>): Boolean = state.value

private fun writeIntervalCycle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntervalDay(state: MutableState<String>): String = state.value

private fun writeIntervalDay(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeIntervalDayDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntervalDayDialog(state: MutableState<Boolean>): Boolean = state.value

private fun readCycleTimesFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeCycleTimesFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntervalDayTimes(state: MutableState<Float>): Float = state.value

private fun writeIntervalDayTimes(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readActiveStartDate(state: MutableState<String>): String = state.value

private fun writeActiveStartDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda111(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda112(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Without an active cycle, only cycleHint is handed to writeActiveStartDate and no
 * choice is recorded. The same gate recurs in the handlers below.
 */
private fun onDateChoiceZeroClick(cycleHint: String, onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, activeDateChoiceIndex: MutableState<Int>, activeDateCustomAtIntervalWeekFlag: MutableState<String>): Unit {
    if (!readActiveDateCycle(isActiveDateCycle)) {
        writeActiveStartDate(activeStartDate, cycleHint)
        return Unit
    }
    writeActiveDateChoiceIndex(activeDateChoiceIndex, 0)
    // Sends the cycle flag (which the guard has just shown is true), choice 0 and the stored
    // week-interval text.
    onCycleButtonChange(readActiveDateCycle(isActiveDateCycle), readActiveDateChoiceIndex(activeDateChoiceIndex), readActiveDateCustomAtIntervalWeekFlag(activeDateCustomAtIntervalWeekFlag))
    return Unit
}

private fun onDateChoiceOneClick(cycleHint: String, onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, activeDateChoiceIndex: MutableState<Int>, activeDateSpecificDayFlag: MutableState<Float>): Unit {
    if (!readActiveDateCycle(isActiveDateCycle)) {
        writeActiveStartDate(activeStartDate, cycleHint)
        return Unit
    }
    writeActiveDateChoiceIndex(activeDateChoiceIndex, 1)
    // Choice 1 sends the specific-day value rounded as text, so 3f becomes "3".
    onCycleButtonChange(readActiveDateCycle(isActiveDateCycle), readActiveDateChoiceIndex(activeDateChoiceIndex), readActiveDateSpecificDayFlag(activeDateSpecificDayFlag).roundToInt().toString())
    return Unit
}

private fun onWeekPickerClick(cycleHint: String, isActiveDateCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, isActiveDateCycleAtWeek: MutableState<Boolean>): Unit {
    if (!readActiveDateCycle(isActiveDateCycle)) {
        writeActiveStartDate(activeStartDate, cycleHint)
        return Unit
    }
    // This only opens the week picker. onWeekIntervalSelected sets the flag
    // back to false once a value is picked.
    writeActiveDateCycleAtWeek(isActiveDateCycleAtWeek, true)
    return Unit
}

private fun onIntervalCycleSwitchChanged(isMember: Boolean, cycleHint: String, onCycleIntervalChange: (isCycleType: Boolean, cycle: String) -> Unit, activeStartDate: MutableState<String>, isActiveDateCycle: MutableState<Boolean>, intervalCycle: MutableState<Boolean>, intervalDay: MutableState<String>, it: Boolean): Unit {
    // Membership is checked first. A non-member's message also goes into activeStartDate, the same
    // state that receives cycleHint.
    if (!isMember) {
        writeActiveStartDate(activeStartDate, "开通会员即可进行扩展功能设置")
        return Unit
    }
    if (!readActiveDateCycle(isActiveDateCycle)) {
        writeActiveStartDate(activeStartDate, cycleHint)
        return Unit
    }
    // The switch value is written, then read back together with the stored interval day for the
    // callback.
    writeIntervalCycle(intervalCycle, it)
    onCycleIntervalChange(readIntervalCycle(intervalCycle), readIntervalDay(intervalDay))
    return Unit
}

private fun onIntervalDayClick(cycleHint: String, intervalCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, intervalDayDialog: MutableState<Boolean>): Unit {
    // This gate uses intervalCycle, not isActiveDateCycle. On success it sets intervalDayDialog to
    // true, and onIntervalDaySelected sets it back to false.
    if (!readIntervalCycle(intervalCycle)) {
        writeActiveStartDate(activeStartDate, cycleHint)
        return Unit
    }
    writeIntervalDayDialog(intervalDayDialog, true)
    return Unit
}

private fun onCycleTimesSwitchChanged(isMember: Boolean, cycleHint: String, onCycleTimesChange: (isCycleTypeDayAndWeek: Boolean, cycle: Int) -> Unit, activeStartDate: MutableState<String>, isActiveDateCycle: MutableState<Boolean>, cycleTimesFlag: MutableState<Boolean>, intervalDayTimes: MutableState<Float>, it: Boolean): Unit {
    // Same two gates as onIntervalCycleSwitchChanged, in the same order: membership, then the
    // active cycle.
    if (!isMember) {
        writeActiveStartDate(activeStartDate, "开通会员即可进行扩展功能设置")
        return Unit
    }
    if (!readActiveDateCycle(isActiveDateCycle)) {
        writeActiveStartDate(activeStartDate, cycleHint)
        return Unit
    }
    writeCycleTimesFlag(cycleTimesFlag, it)
    // The stored times value is rounded, so 4.5f is sent as 5.
    onCycleTimesChange(readCycleTimesFlag(cycleTimesFlag), readIntervalDayTimes(intervalDayTimes).roundToInt())
    return Unit
}

private fun onCycleTimesSliderChanged(onCycleTimesChange: (isCycleTypeDayAndWeek: Boolean, cycle: Int) -> Unit, intervalDayTimes: MutableState<Float>, cycleTimesFlag: MutableState<Boolean>, it: Float): Unit {
    // Slider changes have no membership or cycle gate. They store the raw value and report it
    // rounded, together with the current switch state.
    writeIntervalDayTimes(intervalDayTimes, it)
    onCycleTimesChange(readCycleTimesFlag(cycleTimesFlag), readIntervalDayTimes(intervalDayTimes).roundToInt())
    return Unit
}

private fun onWeekChoiceZeroClick(bagOfDaysChoiceAtWeek: (Int) -> Unit, activeDateChoiceAtWeekIndex: MutableState<Int>): Unit {
    // Week choice 0 is not gated, unlike choices 1 and 2.
    writeActiveDateChoiceAtWeekIndex(activeDateChoiceAtWeekIndex, 0)
    bagOfDaysChoiceAtWeek(readActiveDateChoiceAtWeekIndex(activeDateChoiceAtWeekIndex))
    return Unit
}

private fun onWeekChoiceOneClick(cycleHint: String, bagOfDaysChoiceAtWeek: (Int) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDateAtWeek: MutableState<String>, activeDateChoiceAtWeekIndex: MutableState<Int>): Unit {
    if (!readActiveDateCycle(isActiveDateCycle)) {
        // The hint goes through writeActiveStartDate into the state passed as
        // activeStartDateAtWeek.
        writeActiveStartDate(activeStartDateAtWeek, cycleHint)
        return Unit
    }
    writeActiveDateChoiceAtWeekIndex(activeDateChoiceAtWeekIndex, 1)
    bagOfDaysChoiceAtWeek(readActiveDateChoiceAtWeekIndex(activeDateChoiceAtWeekIndex))
    return Unit
}

private fun onWeekChoiceTwoClick(cycleHint: String, bagOfDaysChoiceAtWeek: (Int) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDateAtWeek: MutableState<String>, activeDateChoiceAtWeekIndex: MutableState<Int>): Unit {
    if (!readActiveDateCycle(isActiveDateCycle)) {
        writeActiveStartDate(activeStartDateAtWeek, cycleHint)
        return Unit
    }
    writeActiveDateChoiceAtWeekIndex(activeDateChoiceAtWeekIndex, 2)
    bagOfDaysChoiceAtWeek(readActiveDateChoiceAtWeekIndex(activeDateChoiceAtWeekIndex))
    return Unit
}

private fun onWeekIntervalSelected(onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, activeDateCustomAtIntervalWeekFlagState: MutableState<String>, isActiveDateCycleAtWeek: MutableState<Boolean>, isActiveDateCycle: MutableState<Boolean>, activeDateChoiceIndex: MutableState<Int>, it: Array<Pair<String, String?>?>): Unit {
    //拼接所选的天与时，零时长改为一小时
    var activeDateCustomAtIntervalWeekFlag = ""
    it.forEach {
        // component1 is the label. A null slot appends the text "null" through string
        // concatenation.
        activeDateCustomAtIntervalWeekFlag += it?.component1()
    }
    if (activeDateCustomAtIntervalWeekFlag == "00天00时") {
        activeDateCustomAtIntervalWeekFlag = "00天01时"
    }
    writeActiveDateCustomAtIntervalWeekFlag(activeDateCustomAtIntervalWeekFlagState, activeDateCustomAtIntervalWeekFlag)
    // The week picker flag is cleared before the callback, which then reports the current cycle
    // flag, the choice index and the stored text.
    writeActiveDateCycleAtWeek(isActiveDateCycleAtWeek, false)
    onCycleButtonChange(readActiveDateCycle(isActiveDateCycle), readActiveDateChoiceIndex(activeDateChoiceIndex), readActiveDateCustomAtIntervalWeekFlag(activeDateCustomAtIntervalWeekFlagState))
    return Unit
}

private fun onSpecificDaySelected(onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, activeDateSpecificDayFlagState: MutableState<Float>, isActiveDateSpecificDay: MutableState<Boolean>, isActiveDateCycle: MutableState<Boolean>, it: Array<Pair<String, String?>?>): Unit {
    //选择特定日循环方式
    var activeDateSpecificDayFlag = ""
    it.forEach {
        activeDateSpecificDayFlag += it?.component1()
    }
    // The joined labels must parse as a Float; otherwise toFloat throws before any state changes.
    writeActiveDateSpecificDayFlag(activeDateSpecificDayFlagState, activeDateSpecificDayFlag.toFloat())
    // Clears the specific-day flag before reporting.
    writeActiveDateSpecificDay(isActiveDateSpecificDay, false)
    // The index is fixed at 1 rather than read from a state, matching choice 1 in
    // onDateChoiceOneClick.
    onCycleButtonChange(readActiveDateCycle(isActiveDateCycle), 1, readActiveDateSpecificDayFlag(activeDateSpecificDayFlagState).roundToInt().toString())
    return Unit
}

private fun onIntervalDaySelected(onCycleIntervalChange: (isCycleType: Boolean, cycle: String) -> Unit, intervalDayState: MutableState<String>, intervalDayDialog: MutableState<Boolean>, intervalCycle: MutableState<Boolean>, it: Array<Pair<String, String?>?>): Unit {
    // Labels are appended in column order, hours then minutes, and a null slot adds the text
    // "null".
    var intervalDay = ""
    it.forEach {
        intervalDay += it?.component1()
    }
    // A zero interval becomes one minute: "00时00分" is stored as "00时01分".
    if (intervalDay == "00时00分") {
        intervalDay = "00时01分"
    }
    writeIntervalDay(intervalDayState, intervalDay)
    // Picking a time clears intervalDayDialog. The callback still reads intervalCycle, which is
    // left unchanged.
    writeIntervalDayDialog(intervalDayDialog, false)
    onCycleIntervalChange(readIntervalCycle(intervalCycle), readIntervalDay(intervalDayState))
    return Unit
}

@Composable
fun CommonModeCreateUiSafe(
    modifier: Modifier,
    title: String = "安全功能",
    tips: String = "",
    createType: String,
    normalModeText: String = "普通模式",
    longModeText: String = "长期模式",
    unlockItemLabel: String = "道具开锁",
    itemCountTitle: String = "需要道具数量",
    maxTimeLabel: String = "计划最长时间",
    adminOfflineLabel: String = "管理者离线开锁",
    selectFriendLabel: String = "选择好友",
    friendHint: String?,
    starFriends: List<ImFriend>,
    inputEnabled: Boolean = false,
    vipHint: String = "开通会员即可进行扩展功能设置",
    level: Int = 1,
    propEnabled: Boolean = true,
    propCount: Int = 1,
    maxTimeEnabled: Boolean = true,
    maxDays: Int = 30,
    adminUnlockEnabled: Boolean = true,
    friendName: String = "",
    onLevelChanged: (Int) -> Unit,
    onPropChanged: (Boolean) -> Unit,
    onPropCountChanged: (Int) -> Unit,
    onMaxTimeChanged: (Boolean) -> Unit,
    onMaxTimeCountChanged: (Int) -> Unit,
    onAdminUnlockChanged: (Boolean) -> Unit,
    onFriendSelected: (ImFriend) -> Unit,
) {
    // Only dialog flags are local. Every shown value, such as level, propCount or maxDays, comes
    // from parameters, so the card changes only when the caller passes new values after its
    // callbacks.
    var frequencyDialogShown by remember { mutableStateOf(false) }
    var tipsShown by remember { mutableStateOf(false) }
    var friendDialogShown by remember { mutableStateOf(false) }
    var needVIpMessage by remember { mutableStateOf<String?>(null) }
    // Used only for the Toast shown when no friend qualifies.
    val context = LocalContext.current
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(color = Color.White, shape = RoundedCornerShape(22.dp))
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ){
            Row (
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlanContentTitle(
                    modifier = Modifier,
                    title = title,
                    onTipsClick = {
                        tipsShown = true
                    },
                )
            }
            Row (
                modifier = Modifier
                    .padding(horizontal = 26.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The mode buttons have no gate; they only call onLevelChanged. Checked follows
                // the level parameter, so a level other than 1 or 2 leaves both unchecked.
                PlanButton(Modifier,
                    normalModeText,
                    level == 1,
                    true,
                    onClick = {
                    onLevelChanged(1)
                })
                PlanButton(Modifier,
                    longModeText,
                    level == 2,
                    true,
                    onClick = {
                    onLevelChanged(2)
                })
            }
            Row(
                modifier = Modifier
                    .padding(start = 22.dp, top = 20.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ){
                Text(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .padding(vertical = 5.dp),
                    text = unlockItemLabel,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The prop, maximum-time and admin-offline switches are drawn only at level 2; at
                // other levels their rows show only the labels.
                if (level == 2) {
                    PlanSwitch(modifier = Modifier,
                        checked = propEnabled,
                        onCheckedChange = {
                            onPropChanged(it)
                        })
                }
            }
            // Range ends at 120f. Enabled follows propEnabled alone, not level, and each move is
            // reported rounded, so 7.4f is sent as 7.
            PlanSlider(Modifier.padding(start = 22.dp, top = 10.dp, end = 22.dp),
                itemCountTitle,
                propCount.toFloat(),
                120f,
                120,
                propEnabled,
                onValueChange = {
                   onPropCountChanged(it.roundToInt())
                })
            Row(
                modifier = Modifier
                    .padding(start = 22.dp, top = 20.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = maxTimeLabel,
                    modifier = Modifier.padding(end = 10.dp).padding(vertical = 5.dp),
                    color = Color(0xff333333),
                    fontSize = 14.sp,
                    style = MaterialTheme.typography.bodyMedium)
                // The VIP icon is always drawn next to the label, whatever inputEnabled is.
                Image(
                painter = painterResource(id = com.peldevik.planB.R.drawable.ic_vip_tips),
                contentDescription = null)
                if (level == 2) {
                    Spacer(modifier = Modifier.weight(1f))
                    PlanSwitch(modifier = Modifier,
                        checked = maxTimeEnabled,
                        onCheckedChange = {
                            onMaxTimeChanged(it)
                        })
                }
            }
            // Shows maxDays followed by 天, so 30 is shown as "30天".
            PlanInput(modifier = Modifier.padding(start = 50.dp, top = 14.dp, end = 50.dp).fillMaxWidth(),
                text = "${maxDays}天",
                placeholder = "——",
                onClick = {
                    // Without the extended features, the membership prompt is shown instead of the picker.
                    if (inputEnabled) {
                        frequencyDialogShown = true
                    } else {
                        needVIpMessage = vipHint
                    }
                })
            // The admin and friend rows appear for any createType except the exact string "self".
            if (createType != "self") {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .padding(start = 22.dp, top = 20.dp, end = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            modifier = Modifier
                                .weight(weight = 1f)
                                .padding(vertical = 5.dp),
                            text = adminOfflineLabel,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (level == 2) {
                            PlanSwitch(modifier = Modifier,
                                checked = adminUnlockEnabled,
                                onCheckedChange = {
                                    onAdminUnlockChanged(it)
                                })
                        }
                    }
                    PlanInput(
                        modifier = Modifier
                            .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                            .fillMaxWidth(),
                        text = "3天",
                        placeholder = "——",
                        onClick = {

                        })
                }
                Text(
                    modifier = Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp),
                    text = selectFriendLabel,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The placeholder depends on level, and friendHint is passed as the error text.
                PlanInput(
                    modifier = Modifier
                        .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                        .fillMaxWidth(),
                    text = friendName,
                    placeholder = if (level == 1) "——" else "选择好友中的长期使用者/管理者",
                    error = friendHint,
                    onClick = {
                        if (level == 2) {
                            // A tap does something only at level 2. With no qualifying friends, a
                            // long Toast explains the requirement and the picker stays closed.
                            if (starFriends.isEmpty()) {
                                Toast.makeText(
                                    context,
                                    "完成一个达到28天的远程蓝牙锁计划，双方即可成为长期使用者/管理者，目前没有好友符合条件",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@PlanInput
                            }
                            friendDialogShown = true
                        }
                    },
                )
            }
        }
        // Dialog branches observed from remember-backed or reactive state.
        if (frequencyDialogShown) {
            // A single column of day items, built with argument 1.
            val frequencyDialogItems = PlanConstant.initFrequencyDayItems(1)
            SelectedDialog(listOf(frequencyDialogItems), onDismissRequest = {
                frequencyDialogShown = false
            }) {
                frequencyDialogShown = false
                // Only one column is passed to the dialog, so first() is that column's selection:
                // its label and index.
                val item = it.first()!!.first
                // The text before 天 must be digits: a picked label of "15天" reports 15, and
                // anything else makes toInt throw.
                onMaxTimeCountChanged(item.split("天").first().toInt())
            }
        }
        if (tipsShown) {
            PlanTips(title = title, content = tips, onDismiss = {
                tipsShown = false
            })
        }

        // let shows the membership dialog only while a message is stored.
        needVIpMessage?.let {
            NeedVipDialog(tips = it, onClick = {
                needVIpMessage = null
            })
        }

        if (friendDialogShown) {
            val friendDialogItems = friendsWheelItems(starFriends)
            SelectedDialog(listOf(friendDialogItems), onDismissRequest = {
                friendDialogShown = false
            }) {
                friendDialogShown = false
                // The selected index is used directly on starFriends, so friendsWheelItems must
                // keep the list's order and length. This dialog only opens after the emptiness
                // check in the click handler.
                onFriendSelected(starFriends[it.first()!!.second])
            }
        }
}

/**
 * Wrappers used by confirmResult, pickIndex and pickFriend; each reads or assigns value.
 */
private fun setText(state: MutableState<String>, value: String) { state.value = value }

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun setFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag3(state: MutableState<Boolean>) = state.value

private fun setFlag3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText(state: MutableState<String>) = state.value

/**
 * On a false result the tips text is written into fail; on success the need flag is raised
 * instead.
 */
private fun confirmResult(res: Boolean, tips: String, fail: MutableState<String>, need: MutableState<Boolean>) {
    if (!res) setText(fail, tips) else setFlag(need, true)
}

// Joins the picked wheel values, drops the last character and parses the rest as a number
private fun pickIndex(onPick: (Int) -> Unit, gate: MutableState<Boolean>, res: Array<Pair<String, Any?>?>) {
    val sb = StringBuilder()
    for (it in res) sb.append(it?.first)
    // Drops the last character, so "30天" gives "30" and then 30. An empty result makes
    // substring(0, -1) throw, and a null slot contributes the text "null".
    val text = sb.substring(0, sb.length - 1)
    val index = text.toInt()
    // The gate is cleared before onPick runs.
    setFlag(gate, false)
    onPick(index)
}

/**
 * One wheel item per friend, in list order, so wheel index i maps back to friends[i].
 */
private fun friendsWheelItems(friends: List<ImFriend>): Array<WheelItem> = Array(friends.size) { WheelItem(friends[it].name) }

private fun pickFriend(gate: MutableState<Boolean>, onPick: (ImFriend) -> Unit, friends: List<ImFriend>, res: Array<Pair<String, Any?>?>) {
    // The gate is cleared first, so a null first slot still closes the picker while skipping
    // onPick.
    setFlag3(gate, false)
    val pick = res[0] ?: return
    // second must hold a Number; its integer value is used as the index into friends.
    onPick(friends[(pick.second as Number).toInt()])
}

/**
 * onDismissRequest is empty, so back presses and outside taps leave the dialog open. Only the
 * confirm button runs onClick, which every caller here uses to clear its hint state.
 */
@Composable
fun NeedVipDialog(tips: String, onClick: () -> Unit) = AlertDialog(onDismissRequest = {}, confirmButton = { TextButton(onClick = onClick) { Text("确定") } }, title = { Text("提示") }, text = { Text(tips) })

/**
 * Lets the user pick the lock type: 0 for the picture lock, 1 for the password lock.
 * Tapping the title shows [tips] in a dialog.
 */
@Composable
fun PlanLockType(
    modifier: Modifier = Modifier,
    title: String? = "上锁方式",
    tips: String? = "",
    pictureLabel: String? = "密码图片",
    passwordLabel: String? = "忘记密码",
    onTypeChangedChanged: (Int) -> Unit,
) {
    // Starts at 0 without calling onTypeChangedChanged, so the caller learns of a type only after
    // a tap. Tapping the already selected option reports it again.
    var selected by remember { mutableStateOf(0) }
    var showTips by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PlanContentTitle(
            modifier = Modifier,
            title = title,
        ) { showTips = true }
        Row(
            modifier = Modifier
                .padding(bottom = 30.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            LockMode(
                modifier = Modifier.padding(horizontal = 14.dp),
                text = pictureLabel,
                imageId = R.drawable.ic_lock_picture,
                isSelected = selected == 0,
            ) {
                selected = 0
                onTypeChangedChanged(selected)
            }
            LockMode(
                modifier = Modifier.padding(horizontal = 14.dp),
                text = passwordLabel,
                imageId = R.drawable.ic_lock_password,
                isSelected = selected == 1,
            ) {
                selected = 1
                onTypeChangedChanged(selected)
            }
        }
    }
    if (showTips) {
        // PlanTips gets the title and tips; dismissing it clears showTips.
        PlanTips(title = title, content = tips) { showTips = false }
    }
}

@Composable
fun SelectedDialog(
    items: List<Array<WheelItem>>,
    onDismissRequest: () -> Unit,
    onConfirmation: (selectedItems: Array<Pair<String, Int>?>) -> Unit,
) {
    // One slot per wheel, filled in as the user picks values
    val selected = arrayOfNulls<Pair<String, Int>>(items.size)
    // Back presses and outside taps call onDismissRequest. Confirming does not close the dialog;
    // each caller clears its own flag inside onConfirmation.
    Dialog(onDismissRequest = { onDismissRequest() }) {
        Card(
            modifier = Modifier
                .height(200.dp)
                .padding(16.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            SelectedDialogContent(
                onDismissRequest = onDismissRequest,
                onConfirmation = onConfirmation,
                selectedDate = selected,
                items = items
            )
        }
    }
}

/**
 * One wheel per column, each writing its pick (label, index) into selectedDate; every column starts
 * on its first item. OK hands the picks to onConfirmation, Cancel dismisses.
 */
@Composable
fun SelectedDialogContent(
    onDismissRequest: () -> Unit,
    onConfirmation: (Array<Pair<String, Int>?>) -> Unit,
    selectedDate: Array<Pair<String, Int>?>,
    items: List<Array<WheelItem>>,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
            // Each column is first seeded with its first item, and only while its slot is empty,
            // so a value already picked is not overwritten on recomposition. An empty column stays
            // null.
            items.forEachIndexed { column, list ->
                if (selectedDate[column] == null && list.isNotEmpty()) selectedDate[column] = Pair(list[0].showText, 0)
                // Each wheel writes its (label, index) pair straight into its own column's slot.
                MyWheelItemView(list) { text, index -> selectedDate[column] = Pair(text, index) }
            }
        }
        Row {
            TextButton(onClick = onDismissRequest) { Text("取消") }
            // The array is handed over as it is; every non-empty column's slot holds a pair.
            TextButton(onClick = { onConfirmation(selectedDate) }) { Text("确定") }
        }
    }
}

@Composable
fun MyWheelItemView(list: Array<WheelItem>, onItemSelected: (String, Int) -> Unit) {
    // Remembered position that update uses to put the wheel back. AndroidView runs factory once
    // and runs update again whenever a state it reads changes.
    val currentItemId = remember { mutableStateOf(0) }
    AndroidView(
        modifier = Modifier.width(100.dp),
        factory = { context ->
            WheelItemView(context).apply {
                //滚动监听
                setOnSelectedListener { _, position ->
                    currentItemId.value = position
                    // The position from the listener is used directly as the index into list; a
                    // null label becomes an empty string.
                    val wheelItem = list[position]
                    val text = wheelItem?.showText ?: ""
                    onItemSelected(text, position)
                }
                setItems(list)
            }
        },
        update = {
            //恢复选中的索引
            it.setSelectedIndex(currentItemId.value)
        },
    )
}

/**
 * Preview with showCountInput and punishmentEnabled false, so the placeholder input is drawn and
 * no frequency button is checked. "无限制" fills the alwaysLabel slot.
 */
@Preview(
    showSystemUi = true,
    device = Devices.PIXEL_4,
)
@Composable
fun PreviewCommonModeTypeShow() {
    val modifier =
        Modifier
            .padding(15.dp)
    CommonModeTypeShow(
        modifier,
        "计划时间显示",
        arrayOf("准确时间", "大概时间", "隐藏时间"),
        false,
        false,
        null,
        "",
        "",
        "",
        "",
        "无限制",
        "",
        "",
        "",
        "",
        "",
        { _, _, _ -> },
        { checked -> },

        )
}

/**
 * Preview with singleRole and vip false. The role state starts at 1 with the last two role buttons
 * enabled, and the VIP-gated switches open the membership dialog.
 */
@Preview(
    showSystemUi = true,
    device = Devices.PIXEL_4,
)
@Composable
fun PreviewCommonModeCreateUiTemporary() {
    val modifier =
        Modifier
            .padding(15.dp)
    CommonModeCreateUiTemporary(
        modifier,
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        false,
        "",
        "",
        "",
        "",
        "",
        0,
        false,
        null,
        null,
        { _, _, _ -> },
        { _, _ -> },
        { _, _ -> },
        { _ -> }
    )
}

/**
 * Preview at level 0, so neither mode button is checked and the level-2 switches are hidden.
 * createType "remote" shows the friend section, with an empty starFriends list.
 */
@Preview(
    showSystemUi = true,
    device = Devices.PIXEL_4,
)
@Composable
fun PreviewCommonModeCreateUiSafe() {
    val modifier =
        Modifier
            .padding(15.dp)
    val list = listOf<ImFriend>()
    CommonModeCreateUiSafe(
        modifier,
        "",
        "",
        "remote",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "请选择",
        list,
        false,
        "",
        0,
        false,
        0,
        false,
        0,
        false,
        "",
        { _ -> },
        { _ -> },
        { _ -> },
        { _ -> },
        { _ -> },
        { _ -> },
        {}
    )
}
