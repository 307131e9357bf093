/*
 * Builds the Compose settings blocks for creating a card-mode plan: draw frequency, per-colour
 * card counts, custom card types and manager permissions. Most blocks keep their own remembered
 * state. On each user change they update that state and then either copy the value into a
 * CardCreateRequest field or report it through a callback, so the request fills in as the user
 * edits rather than in one final step. Slider values arrive as Float ranges and are rounded with
 * roundToInt before they are stored, and on/off flags are stored in the request as the strings "1"
 * and "0". CardModeCreate plugs the single custom-card editor into ModeCreate for Modes.CARD.
 */
package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanInput
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.main.AbsPlanFragment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.peldevik.planB.ui.common.PlanRangeSlider
import com.google.gson.JsonObject
import com.peldevik.planB.ui.common.PlanSlider
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.PlanTextField
import kotlin.math.roundToInt
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import kotlin.ranges.ClosedFloatingPointRange

// Draws the draw-frequency settings block: a title, an input row that opens a
// time picker, a switch for accumulation, and the optional tips and picker dialogs.
@Composable
fun CardModeFrequency(
    modifier: Modifier,
    title: String = "抽卡频率",
    tips: String = "",
    inputLabel: String = "设置时间",
    accumulateLabel: String = "抽卡机会累计",
    inputHint: String? = null,
    onFrequencyRestrictSet: (String) -> Unit,
    onAccumulateChanged: (Boolean) -> Unit,
) {
    // showTips is declared outside the Column, so the tips dialog at the end is composed after the
    // white card rather than inside its layout.
    val showTips = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp))
    ) {
        // frequency starts empty and holds exactly the text built from the picker, so PlanInput
        // gets an empty text until the first confirmation.
        val frequency = remember { mutableStateOf("") }
        val showDialog = remember { mutableStateOf(false) }
        // accumulate starts true, and onAccumulateChanged fires only on a tap, so a caller that
        // never receives a callback has to assume accumulation is on.
        val accumulate = remember { mutableStateOf(true) }

        PlanContentTitle(modifier = Modifier, title = title, onTipsClick = { showTips.value = true })

        PlanInput(
            modifier = Modifier
                .padding(horizontal = 50.dp)
                .fillMaxWidth(),
            text = frequency.value,
            label = inputLabel,
            placeholder = inputHint,
            onClick = { showDialog.value = true }
        )

        Row(
            modifier = Modifier.padding(start = 22.dp, top = 20.dp, end = 13.dp, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = accumulateLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The local flag is written before the caller is told, so the switch flips even if the
            // caller's callback does nothing.
            PlanSwitch(
                modifier = Modifier,
                onCheckedChange = {
                    accumulate.value = it
                    onAccumulateChanged(it)
                },
                checked = accumulate.value
            )
        }

        // The picker is composed only while showDialog is true, so the hour and minute lists are
        // rebuilt each time it opens.
        if (showDialog.value) {
            // Two columns, hours first and minutes second; this order decides the order in which
            // the labels are joined below.
            val data = listOf(
                AbsPlanFragment.initHourItems(freeType = 47),
                AbsPlanFragment.initMinuteItems(freeType = 0)
            )
            // The confirmation handler gets one entry per column, and each entry may be null,
            // hence the safe call.
            SelectedDialog(
                items = data,
                onDismissRequest = { showDialog.value = false },
                onConfirmation = { result ->
                    var point = ""
                    result.forEach {
                        // Joins each selected item's first component in column order; the check
                        // below expects the joined text to have the form "00时00分".
                        point += it?.first
                    }
                    // A zero interval is not allowed, so it is raised to one minute
                    frequency.value = if (point != "00时00分") {
                        point
                    } else {
                        "00时01分"
                    }
                    showDialog.value = false
                    onFrequencyRestrictSet(frequency.value)
                }
            )
        }
    }

    if (showTips.value) {
        PlanTips(title = title, content = tips, onDismiss = { showTips.value = false })
    }
}

// A titled row with an optional switch, followed by a range slider that is enabled by the switch state.
@Composable
fun CardModeNumberSet(
    modifier: Modifier,
    title: String,
    subtitle: String,
    range: ClosedFloatingPointRange<Float>,
    defaultRange: ClosedFloatingPointRange<Float>,
    sliderMax: Int,
    showSwitch: Boolean,
    enabled: Boolean,
    onFlag: ((Boolean) -> Unit)?,
    onRange: (ClosedFloatingPointRange<Float>) -> Unit,
) {
    // The slider's steps come straight from sliderMax, and its bounds come from defaultRange,
    // while range is only the current thumb positions.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title Text takes all the free width through weight(1f), which pushes the optional
        // switch to the end of the row.
        Row(
            modifier = Modifier.padding(start = 22.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 14.sp,
            )
            if (showSwitch) {
                // With a null onFlag, a tap calls nothing and enabled stays whatever the
                // caller passes in.
                PlanSwitch(
                    modifier = Modifier.padding(end = 13.dp),
                    checked = enabled,
                    onCheckedChange = { onFlag?.invoke(it) },
                )
            }
        }
        // The slider follows enabled even when showSwitch is false, so callers without a
        // switch must pass enabled = true for the slider to accept input.
        PlanRangeSlider(
            modifier = Modifier.padding(horizontal = 22.dp),
            title = subtitle,
            value = range,
            valueRange = defaultRange,
            steps = sliderMax,
            enable = enabled,
            onValueChange = { r -> onRange(r) },
        )
    }
}

/**
 * Each read and write helper from here down only gets or sets .value of the state it is handed, so
 * which flag it stands for depends entirely on the caller passing the matching state.
 */
private fun readFirstAuthority(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFirstAuthority(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondAuthority(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSecondAuthority(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdAuthority(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeThirdAuthority(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFourthAuthority(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFourthAuthority(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The denied-prompt pair is what onFourthAuthorityChange uses to raise the prompt flag instead of
 * changing the fourth authority.
 */
private fun readDeniedPrompt(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeDeniedPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExtraFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeExtraFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Writes the first flag, then reads all four back, so setReady receives the value just written in
 * first position and the current values of the other three.
 */
private fun onFirstAuthorityChange(
    setReady: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    thirdState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
    state: Boolean,
) {
    // The write has to come before the reads; in the other order setReady would get the old first
    // value.
    writeFirstAuthority(firstState, state)
    setReady(
        readFirstAuthority(firstState),
        readSecondAuthority(secondState),
        readThirdAuthority(thirdState),
        readFourthAuthority(fourthState),
    )
}

/**
 * The parameter list starts with secondState, but setReady still receives the flags in the fixed
 * order first, second, third, fourth.
 */
private fun onSecondAuthorityChange(
    setReady: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    secondState: MutableState<Boolean>,
    firstState: MutableState<Boolean>,
    thirdState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
    state: Boolean,
) {
    writeSecondAuthority(secondState, state)
    setReady(
        readFirstAuthority(firstState),
        readSecondAuthority(secondState),
        readThirdAuthority(thirdState),
        readFourthAuthority(fourthState),
    )
}

/**
 * Same pattern for the third flag: thirdState is passed first, yet it is reported in third
 * position.
 */
private fun onThirdAuthorityChange(
    setReady: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    thirdState: MutableState<Boolean>,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
    state: Boolean,
) {
    writeThirdAuthority(thirdState, state)
    setReady(
        readFirstAuthority(firstState),
        readSecondAuthority(secondState),
        readThirdAuthority(thirdState),
        readFourthAuthority(fourthState),
    )
}

// The handlers the admin-authority switches call: each sets its own flag, then reports all four.
private fun onFreezeChanged(
    onCheckedChange: (Boolean, Boolean, Boolean, Boolean) -> Unit, checked: Boolean,
    currentChangeCard: Boolean, currentReset: Boolean, currentAdd: Boolean,
    onChangeCardChange: (Boolean) -> Unit, onResetChange: (Boolean) -> Unit, onAddChange: (Boolean) -> Unit, onFreezeChange: (Boolean) -> Unit,
) {
    // The freeze switch's local state is set first. onCheckedChange then gets the new freeze value
    // followed by the change-card, reset and add values the caller captured when the switch was
    // tapped.
    onFreezeChange(checked)
    onCheckedChange(checked, currentChangeCard, currentReset, currentAdd)
}

private fun onChangeCardChanged(
    onCheckedChange: (Boolean, Boolean, Boolean, Boolean) -> Unit, checked: Boolean,
    currentFreeze: Boolean, currentReset: Boolean, currentAdd: Boolean,
    onFreezeChange: (Boolean) -> Unit, onResetChange: (Boolean) -> Unit, onAddChange: (Boolean) -> Unit, onChangeCardChange: (Boolean) -> Unit,
) {
    // The new change-card value goes into the second position of the four; the other three are the
    // values captured at tap time.
    onChangeCardChange(checked)
    onCheckedChange(currentFreeze, checked, currentReset, currentAdd)
}

private fun onResetChanged(
    onCheckedChange: (Boolean, Boolean, Boolean, Boolean) -> Unit, checked: Boolean,
    currentFreeze: Boolean, currentChangeCard: Boolean, currentAdd: Boolean,
    onFreezeChange: (Boolean) -> Unit, onChangeCardChange: (Boolean) -> Unit, onAddChange: (Boolean) -> Unit, onResetChange: (Boolean) -> Unit,
) {
    // The new reset value goes into the third position; the order stays freeze, change card,
    // reset, add.
    onResetChange(checked)
    onCheckedChange(currentFreeze, currentChangeCard, checked, currentAdd)
}

// Adding draws needs accumulation on: otherwise only the accumulate tips are shown.
private fun onAddChanged(
    accumulateEnabled: Boolean, onCheckedChange: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    onAccumulateTipsShow: (Boolean) -> Unit, checked: Boolean,
    currentFreeze: Boolean, currentChangeCard: Boolean, currentReset: Boolean,
    onFreezeChange: (Boolean) -> Unit, onChangeCardChange: (Boolean) -> Unit, onResetChange: (Boolean) -> Unit, onAddChange: (Boolean) -> Unit,
) {
    // While accumulation is off, neither the add flag nor onCheckedChange is touched. For example,
    // turning add on with accumulateEnabled false opens the tips dialog and leaves isAddChecked
    // false.
    if (!accumulateEnabled) {
        onAccumulateTipsShow(true)
        return
    }
    // Only here, with accumulation on, does the add flag change and reach the caller in the fourth
    // position.
    onAddChange(checked)
    onCheckedChange(currentFreeze, currentChangeCard, currentReset, checked)
}

// Without permission only the denied prompt is raised; otherwise the fourth authority is updated.
private fun onFourthAuthorityChange(
    canCreate: Boolean,
    setReady: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    promptState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    thirdState: MutableState<Boolean>,
    state: Boolean,
) {
    // Without permission, the fourth flag is left as it was and setReady is not called.
    if (canCreate.not()) {
        writeDeniedPrompt(promptState, true)
        return
    }
    // As in the other authority handlers, write first and then report all four in fixed order.
    writeFourthAuthority(fourthState, state)
    setReady(
        readFirstAuthority(firstState),
        readSecondAuthority(secondState),
        readThirdAuthority(thirdState),
        readFourthAuthority(fourthState),
    )
}

// Card-count settings: the title, the red, yellow, blue, purple, black, grey and green
// card counts, the red add/remove sliders and the green cards needed to end the task,
// each backed by its remembered range or flag state, plus the tips dialog.
@Composable
fun CardModeAllNumberSet(
    modifier: Modifier,
    request: CardCreateRequest,
    planInfo: JsonObject
) {
    // The title and subtitle are read on every composition; the subtitle also serves as the
    // content of the tips dialog.
    val title = planInfo["CCPF_B_1"].asString ?: "设置卡牌"
    val subtitle = planInfo["CCPF_B_P_1"].asString ?: ""

    // cardSetTip is set only by the title's tips icon and cleared only by PlanTips' dismiss.
    val cardSetTip = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PlanContentTitle(
            modifier = Modifier,
            title = title,
            onTipsClick = { cardSetTip.value = true }
        )
        // These starting ranges only set the thumbs. The request is written only from the change
        // handlers, so a slider the user never moves leaves its request fields at whatever
        // CardCreateRequest already holds.
        var redRange = remember { mutableStateOf(1f..120f) }
        var yellowFlag = remember { mutableStateOf(false) }
        var yellowRange = remember { mutableStateOf(1f..80f) }
        var yellowEffectRange = remember { mutableStateOf(0f..40f) }
        var blueFlag = remember { mutableStateOf(false) }
        var blueRange = remember { mutableStateOf(1f..80f) }
        var blueEffectRange = remember { mutableStateOf(0f..40f) }
        var purpleFlag = remember { mutableStateOf(false) }
        var purpleRange = remember { mutableStateOf(1f..80f) }
        var blackFlag = remember { mutableStateOf(false) }
        var blackRange = remember { mutableStateOf(1f..40f) }
        // resetFlag and resetRange back the 灰色 (grey) row, and their handlers write the cardReset
        // fields.
        var resetFlag = remember { mutableStateOf(false) }
        var resetRange = remember { mutableStateOf(1f..40f) }
        var greenRange = remember { mutableStateOf(1f..80f) }
        // endNeed starts at 1f, and request.endCardNumNeed is set only when the end slider moves.
        var endNeed = remember { mutableStateOf(1f) }

        // Red has no switch and passes enabled = true, so its slider is always adjustable; its
        // bounds are 1 to 120 with 120 steps.
        CardModeNumberSet(
            modifier = Modifier,
            title = planInfo["CCPF_B_2"].asString ?: "红色卡牌",
            subtitle = planInfo["CCPF_B_3"].asString ?: "红色卡牌数量",
            range = redRange.value,
            defaultRange = 1f..120f,
            sliderMax = 120,
            showSwitch = false,
            enabled = true,
            onFlag = null,
            onRange = {
                onRedRangeChanged(request, redRange, it)
            }
        )
        // The yellow switch also gates the red-add slider that follows, which shares
        // yellowFlag.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_4"].asString ?: "黄色卡牌",
            subtitle = planInfo["CCPF_B_5"].asString ?: "黄色卡牌卡牌数量",
            range = yellowRange.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = true,
            enabled = yellowFlag.value,
            onFlag = { onYellowFlagChanged(request, yellowFlag, it) },
            onRange = {
                onYellowRangeChanged(request, yellowRange, it)
            }
        )
        // Red cards added per yellow draw; follows the yellow switch
        PlanRangeSlider(
            modifier = Modifier.padding(horizontal = 22.dp),
            title = planInfo["CCPF_B_6"].asString ?: "抽中增加红色卡牌数量",
            enable = yellowFlag.value,
            valueRange = 0f..40f,
            steps = 41,
            value = yellowEffectRange.value,
            onValueChange = {
                onYellowEffectRangeChanged(request, yellowEffectRange, it)
            }
        )
        // The blue switch also gates the red-remove slider that follows, which shares
        // blueFlag.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_7"].asString ?: "蓝色卡牌",
            subtitle = planInfo["CCPF_B_8"].asString ?: "蓝色卡牌卡牌数量",
            range = blueRange.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = true,
            enabled = blueFlag.value,
            onFlag = { onBlueFlagChanged(request, blueFlag, it) },
            onRange = {
                onBlueRangeChanged(request, blueRange, it)
            }
        )
        // Red cards removed per blue draw; follows the blue switch
        PlanRangeSlider(
            modifier = Modifier.padding(horizontal = 22.dp),
            title = planInfo["CCPF_B_9"].asString ?: "抽中减少红色卡牌数量",
            enable = blueFlag.value,
            valueRange = 0f..40f,
            steps = 41,
            value = blueEffectRange.value,
            onValueChange = {
                onBlueEffectRangeChanged(request, blueEffectRange, it)
            }
        )
        // Purple has a switch and a count range but no effect slider after it.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_10"].asString ?: "紫色卡牌",
            subtitle = planInfo["CCPF_B_11"].asString ?: "紫色卡牌数量",
            range = purpleRange.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = true,
            enabled = purpleFlag.value,
            onFlag = { onPurpleFlagChanged(request, purpleFlag, it) },
            onRange = {
                onPurpleRangeChanged(request, purpleRange, it)
            }
        )
        // Black and grey use the narrower 1 to 40 bounds with 40 steps.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_12"].asString ?: "黑色卡牌",
            subtitle = planInfo["CCPF_B_13"].asString ?: "黑色卡牌数量",
            range = blackRange.value,
            defaultRange = 1f..40f,
            sliderMax = 40,
            showSwitch = true,
            enabled = blackFlag.value,
            onFlag = { onBlackFlagChanged(request, blackFlag, it) },
            onRange = {
                onBlackRangeChanged(request, blackRange, it)
            }
        )
        // The grey row's switch and slider write cardResetFlag and cardResetMin/Max through
        // onResetFlagChanged and onResetRangeChanged.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_14"].asString ?: "灰色卡牌",
            subtitle = planInfo["CCPF_B_15"].asString ?: "灰色卡牌数量",
            range = resetRange.value,
            defaultRange = 1f..40f,
            sliderMax = 40,
            showSwitch = true,
            enabled = resetFlag.value,
            onFlag = { onResetFlagChanged(request, resetFlag, it) },
            onRange = {
                onResetRangeChanged(request, resetRange, it)
            }
        )
        // Green, like red, has no switch and is always enabled; its range is the green count
        // written to cardGreenMin/Max.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_16"].asString ?: "绿色卡牌",
            subtitle = planInfo["CCPF_B_17"].asString ?: "绿色卡牌卡牌数量",
            range = greenRange.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = false,
            enabled = true,
            onFlag = null,
            onRange = {
                onGreenRangeChanged(request, greenRange, it)
            }
        )
        // This single-value slider has no flag gating it and runs up to 80. The handler rounds its
        // value, so 12.6 becomes 13 in endCardNumNeed.
        PlanSlider(
            modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 20.dp),
            title = planInfo["CCPF_B_18"].asString ?: "结束任务需要绿色卡牌数量",
            value = endNeed.value,
            maxValue = 80f,
            steps = 80,
            onValueChange = {
                onEndCardNumChanged(request, endNeed, it)
            }
        )
    }
    // Drawn outside the Column, so the dialog is not part of the card layout.
    if (cardSetTip.value) {
        PlanTips(
            title = title,
            content = subtitle,
            onDismiss = { cardSetTip.value = false }
        )
    }
}

/**
 * Custom-card section: a titled switch driven by the caller through customEnable and
 * onEnableChanged. When it is on, five editors are shown, each writing into its own numbered
 * cardCustomN fields of request.
 */
@Composable
fun CardModeCustomSet(
    modifier: Modifier, customEnable: Boolean, inviteNum: Int,
    request: CardCreateRequest,
    planInfo: JsonObject,
    onEnableChanged: (Boolean) -> Unit
) {
    // All four labels are read on every composition; the two placeholders are shared by all five
    // editors.
    val title = planInfo.get("CCPF_C_1").asString ?: "自定义卡牌"
    val tips = planInfo.get("CCPF_C_P_1").asString ?: ""
    val namePlaceholder = planInfo.get("CCPF_C_7").asString ?: "牌名称 （限8个字）"
    val descPlaceholder = planInfo.get("CCPF_C_8").asString ?: "卡牌说明（限30个字）"
    // tipsOpen is a delegated local state, opened by the title's tips icon and closed by the
    // dialog.
    var tipsOpen by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color.White,
                shape = RoundedCornerShape(22.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For the subtitle, inviteNum = 3 shows "（2/2）" and inviteNum = 1 shows "（1/2）". Only the upper end is
        // capped, so a negative inviteNum is shown as it is.
        PlanContentTitle(
            Modifier,
            title,
            false,
            // 数量最多显示为 2
            subtitle = "（${if (inviteNum > 2) 2 else inviteNum}/2）",
            content = {
                // 开关
                PlanSwitch(
                    modifier = Modifier,
                    checked = customEnable,
                ) {
                    // The switch holds no state of its own; checked follows customEnable, so it
                    // moves only when the caller feeds the new value back.
                    onEnableChanged(it)
                }
            },
            onTipsClick = { tipsOpen = true }
        )

        // When customEnable turns false, the five editors leave composition and their remembered
        // state is dropped. The request fields they wrote keep their last values.
        if (customEnable) {
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_2").asString ?: "类型一",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom1Flag = if (flag) "1" else "0"
                // Name and info are copied as the editor gives them; min and max are already
                // rounded Ints.
                request.cardCustom1Name = name
                request.cardCustom1Info = info
                request.cardCustom1Min = min
                request.cardCustom1Max = max
            }
            // Each editor writes to a different numbered field set, so the five blocks map in
            // order to cardCustom1 through cardCustom5.
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_3").asString ?: "类型二",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom2Flag = if (flag) "1" else "0"
                request.cardCustom2Name = name
                request.cardCustom2Info = info
                request.cardCustom2Min = min
                request.cardCustom2Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_4").asString ?: "类型三",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom3Flag = if (flag) "1" else "0"
                request.cardCustom3Name = name
                request.cardCustom3Info = info
                request.cardCustom3Min = min
                request.cardCustom3Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_5").asString ?: "类型四",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom4Flag = if (flag) "1" else "0"
                request.cardCustom4Name = name
                request.cardCustom4Info = info
                request.cardCustom4Min = min
                request.cardCustom4Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_6").asString ?: "类型五",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom5Flag = if (flag) "1" else "0"
                request.cardCustom5Name = name
                request.cardCustom5Info = info
                request.cardCustom5Min = min
                request.cardCustom5Max = max
            }
        }
    }

    // PlanTips' trailing lambda is its dismiss action, which only clears tipsOpen.
    if (tipsOpen) {
        PlanTips(title = title, content = tips) {
            tipsOpen = false
        }
    }
}

/**
 * Snapshot of a card's switch, name, description and range, passed to the content lambda of
 * ComposeShowContent.
 */
data class CardModeData(val switch:Boolean, val name:String, val desc:String,val range:ClosedFloatingPointRange<Float>)
/**
 * Builds a CardModeData from the given states plus a local range state, hands it to
 * composeContent, and then writes the rounded lower bound of that range into cardNum.
 */
@Composable
fun ComposeShowContent(
    composeContent: @Composable (CardModeData) -> Unit,
    switch: MutableState<Boolean>,
    cardNum:MutableState<Int>,
    name:MutableState<String>,
    desc:MutableState<String>
){
    val range = 1f..100f
    /**
     * start..endInclusive rebuilds a range equal to 1f..100f, which is the initial value of the
     * local state.
     */
    val rangeSliderState = remember { mutableStateOf(range.start..range.endInclusive) }
    composeContent(
        CardModeData(switch.value,name.value,desc.value,rangeSliderState.value)
    )
    /**
     * cardNum gets start.roundToInt(); with the starting range 1f..100f that is 1.
     */
    cardNum.apply {
        value = rangeSliderState.value.start.roundToInt()
        value //TODO 封闭区间和开区间
    }
}

/**
 * Card mode's ModeCreate: CustomContent shows one custom-card editor labelled from string
 * resources.
 */
class CardModeCreate:ModeCreate(Modes.CARD)
{
    @Composable
    override fun ModeContent() {
    }

    @Composable
    override fun CustomContent(modifier: Modifier, onValueChange:(Boolean,String,String,Int,Int)->Unit) {
        // onValueChange is passed through unchanged, so the caller receives the same five values
        // as from CardModeCustomContent.
        CardModeCustomContent(
            modifier,
            stringResource(id = R.string.displaySetting),
            stringResource(id = R.string.cardModeNameTips),
            stringResource(id = R.string.cardModeDescTips),
            onValueChange = onValueChange
        )
    }
}

/**
 * One custom-card editor: a titled switch and, when it is on, name and description fields plus a
 * count range slider. Every change calls onValueChange with all five current values (switch, name,
 * description, rounded min, rounded max), so the caller always gets a full snapshot rather than a
 * single changed field.
 */
@Composable
fun CardModeCustomContent(
    modifier: Modifier,
    title:String,
    namePlaceholder:String,
    descPlaceholder:String,
    onValueChange:(Boolean,String,String,Int,Int)->Unit
) {
    // The switch starts off, so nothing is reported until the first tap.
    val cardSwitch = remember {mutableStateOf( false)}
    val nameState = remember { mutableStateOf("") }
    val descState = remember { mutableStateOf("") }
    val range = 1f..100f
    // The slider starts at the full 1 to 100 range, so until it is moved, every report carries min
    // 1 and max 100.
    val rangeSliderState = remember { mutableStateOf(range) }
    Column(
        modifier,
        Arrangement.Top,
        Alignment.Start
    ) {
        Row(
            modifier = Modifier.padding(start = 22.dp, top = 20.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 14.sp,
            )
            PlanSwitch(Modifier,
                checked = cardSwitch.value,
                onCheckedChange = {
                    cardSwitch.value = it
                    onValueChange(cardSwitch.value,nameState.value,descState.value,rangeSliderState.value.start.roundToInt(),rangeSliderState.value.endInclusive.roundToInt())
                }
            )
        }
        // Turning the switch off hides the fields but keeps their state while this composable
        // stays composed, and the off report still carries the retained name and description.
        if(cardSwitch.value){
            PlanTextField(
                Modifier,
                labelText = nameState.value,
                placeholderText = namePlaceholder,
                onValueChange = {
                    // name is limited to 8 characters
                    if(it.length <= 8)
                    {
                        // Reached only for text of at most 8 String.length units; a 9-unit edit is
                        // dropped, so the field keeps its previous text and onValueChange is not
                        // called. A character outside the BMP counts as two units.
                        nameState.value = it
                        onValueChange(cardSwitch.value,nameState.value,descState.value,rangeSliderState.value.start.roundToInt(),rangeSliderState.value.endInclusive.roundToInt())
                    }
                },
            )
            PlanTextField(
                Modifier,
                labelText = descState.value,
                placeholderText = descPlaceholder,
                onValueChange = {
                    // description is limited to 30 characters
                    if(it.length <= 30)
                    {
                        // Same rule with a limit of 30 units for the description.
                        descState.value = it
                        onValueChange(cardSwitch.value,nameState.value,descState.value,rangeSliderState.value.start.roundToInt(),rangeSliderState.value.endInclusive.roundToInt())
                    }
                },
            )
            // The callback reports from the new range it rather than from state. roundToInt rounds
            // halves up, so 12.4..57.5 is reported as 12 and 58.
            PlanRangeSlider(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .padding(horizontal = 22.dp, vertical = 0.dp),
                title = "\u8bbe\u7f6e\u5361\u724c\u6570\u91cf",
                value = rangeSliderState.value,
                valueRange = range,
                steps = 101,
                onValueChange = {
                    rangeSliderState.value = it
                    onValueChange(cardSwitch.value,nameState.value,descState.value,it.start.roundToInt(),it.endInclusive.roundToInt())
                }
            )
        }
    }

}

// Preview composables for the card-creation screens.

@Preview(showBackground = true, name = "管理员发卡模式创建界面")
@Composable
fun PreviewCreateAuthority() {
    // Preview of the manager-permission block with default labels and a callback that ignores all
    // four flags.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CardModeCreateUiAdminAuthority(modifier = Modifier.padding(
            start = 15.dp,
            top = 15.dp,
            end = 15.dp
        )) { _, _, _, _ -> }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewCustomContent() {
    // Preview of two custom-card editors stacked inside a white rounded card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.White,
                shape = RoundedCornerShape(22.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Positional arguments are title, name placeholder and description placeholder; the
        // trailing lambda ignores every value.
        CardModeCustomContent(modifier = Modifier.padding(
            start = 15.dp,
            top = 15.dp,
            end = 15.dp
        ),
            "类型一", "牌名称 （限8个字）", "卡牌说明（限30个字）") { _, _, _, _, _ -> }
        CardModeCustomContent(modifier = Modifier.padding(
            start = 15.dp,
            top = 15.dp,
            end = 15.dp
        ),
            "类型二", "牌名称 （限8个字）", "卡牌说明（限30个字）") { _, _, _, _, _ -> }
    }
}

/**
 * Four switches (freeze, change card, reset, add), each kept in local state. Each tap goes through
 * its handler, which sets that switch's flag and calls onCheckedChange with all four values in the
 * order freeze, change card, reset, add. The add switch is refused while accumulateEnabled is
 * false, which raises a small dialog instead.
 */
@Composable
fun CardModeCreateUiAdminAuthority(
    modifier: Modifier,
    title: String = "管理者权限",
    tips: String="",
    freezeLabel: String = "冻结抽卡",
    changeLabel: String = "更改卡牌",
    resetLabel: String = "重置计划",
    addLabel: String = "增加抽卡",
    accumulateTips: String = "需要开启抽卡机会累积获得",
    accumulateEnabled: Boolean = true,
    onCheckedChange: (Boolean, Boolean, Boolean, Boolean) -> Unit
) {
    // All four flags start false, and onCheckedChange is not called before the first tap, so the
    // caller has to treat "no call yet" as all off.
    var isFreezeChecked by remember { mutableStateOf<Boolean>(false) }
    var isChangeCardChecked by remember { mutableStateOf<Boolean>(false) }
    var isResetChecked by remember { mutableStateOf<Boolean>(false) }
    var isAddChecked by remember { mutableStateOf<Boolean>(false) }
    var isAccumulateTipsShown by remember { mutableStateOf<Boolean>(false) }
    var isTipsShown by remember { mutableStateOf<Boolean>(false) }
    Column(

        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, shape = RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PlanContentTitle(Modifier, title = title, onTipsClick={
            isTipsShown=true
        })
        Row(
            modifier = Modifier
                .padding(start = 22.dp, top = 0.dp, end = 13.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = freezeLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The other three values are read at tap time. For example, freeze on and then reset
            // on reports (true, false, false, false) and then (true, false, true, false).
            PlanSwitch(
                Modifier,
                checked = isFreezeChecked,
                onCheckedChange = { newValue ->
                    onFreezeChanged(
                        onCheckedChange,
                        checked = newValue,
                        currentChangeCard = isChangeCardChecked,
                        currentReset = isResetChecked,
                        currentAdd = isAddChecked,
                        onChangeCardChange = { isChangeCardChecked = it },
                        onResetChange = { isResetChecked = it },
                        onAddChange = { isAddChecked = it },
                        onFreezeChange = { isFreezeChecked = it }
                    )
                }
            )
        }
        Row(
            modifier = Modifier
                .padding(start = 22.dp, top = 15.dp, end = 13.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = changeLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            PlanSwitch(
                Modifier,
                checked = isChangeCardChecked,
                onCheckedChange = { newValue ->
                    onChangeCardChanged(
                        onCheckedChange,
                        checked = newValue,
                        currentFreeze = isFreezeChecked,
                        currentReset = isResetChecked,
                        currentAdd = isAddChecked,
                        onFreezeChange = { isFreezeChecked = it },
                        onResetChange = { isResetChecked = it },
                        onAddChange = { isAddChecked = it },
                        onChangeCardChange = { isChangeCardChecked = it }
                    )
                }
            )
        }
        Row(
            modifier = Modifier
                .padding(start = 22.dp, top = 15.dp, end = 13.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = resetLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            PlanSwitch(
                Modifier,
                checked = isResetChecked,
                onCheckedChange = { newValue ->
                    onResetChanged(
                        onCheckedChange,
                        checked = newValue,
                        currentFreeze = isFreezeChecked,
                        currentChangeCard = isChangeCardChecked,
                        currentAdd = isAddChecked,
                        onFreezeChange = { isFreezeChecked = it },
                        onChangeCardChange = { isChangeCardChecked = it },
                        onAddChange = { isAddChecked = it },
                        onResetChange = { isResetChecked = it }
                    )
                }
            )
        }
        Row(
            modifier = Modifier
                .padding(start = 22.dp, top = 15.dp, end = 13.dp, bottom = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = addLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // accumulateEnabled is read anew on each composition; if the caller turns it off after
            // add was switched on, isAddChecked stays true.
            PlanSwitch(
                Modifier,
                checked = isAddChecked,
                onCheckedChange = { newValue ->
                    onAddChanged(
                        accumulateEnabled = accumulateEnabled,
                        onCheckedChange = onCheckedChange,
                        onAccumulateTipsShow = { isAccumulateTipsShown = it },
                        checked = newValue,
                        currentFreeze = isFreezeChecked,
                        currentChangeCard = isChangeCardChecked,
                        currentReset = isResetChecked,
                        onFreezeChange = { isFreezeChecked = it },
                        onChangeCardChange = { isChangeCardChecked = it },
                        onResetChange = { isResetChecked = it },
                        onAddChange = { isAddChecked = it }
                    )
                }
            )
        }

        // Dismissing the dialog and tapping its confirm button both only clear
        // isAccumulateTipsShown; the add switch is not changed.
        if (isAccumulateTipsShown) {
            AlertDialog(
                onDismissRequest = { isAccumulateTipsShown = false },
                confirmButton = {
                    TextButton(onClick = {
                        isAccumulateTipsShown = false
                    }) {}
                },
                title = {},
                text = {
                    Text(accumulateTips)
                }
            )
        }
    }
    // The general tips dialog is drawn outside the Column, separately from the accumulation dialog
    // inside it.
    if (isTipsShown) {
        PlanTips(title, tips, onDismiss = {
            isTipsShown = false
        })
    }
}

// This part of the file holds the card-mode state helpers and the change handlers
// that copy each colour's flag, range and effect range into the card request.
private fun writeRedRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
/**
 * Like writeRedRange above, each of these setters only assigns the range it is given; the change
 * handlers below call them before writing the request.
 */
private fun writeYellowRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writeYellowEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writeBlueRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writeBlueEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writePurpleRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writeBlackRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writeResetRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun writeGreenRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>) { state.value = range }
private fun readAllNumberFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeAllNumberFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These getters return the current value; the change handlers below write state and request
 * without reading them back.
 */
private fun readRedRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readYellowFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeYellowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readYellowRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readYellowEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readBlueFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBlueFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlueRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readBlueEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readPurpleFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePurpleFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPurpleRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readBlackFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBlackFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlackRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readResetFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeResetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readResetRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readGreenRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readEndCardNum(state: MutableState<Float>): Float = state.value

private fun writeEndCardNum(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * State is written first so the slider redraws at the new thumbs, and then both ends are rounded
 * into the request; 3.6..99.2 becomes 4 and 99.
 */
private fun onRedRangeChanged(
    request: CardCreateRequest,
    redRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeRedRange(redRange, value)
    request.cardRedMin = value.start.roundToInt()
    request.cardRedMax = value.endInclusive.roundToInt()
}

/**
 * The flag is stored in the request as "1" for on and "0" for off, the same encoding as the other
 * colour flags.
 */
private fun onYellowFlagChanged(
    request: CardCreateRequest,
    yellowFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeYellowFlag(yellowFlag, value)
    request.cardYellowFlag = if (value) "1" else "0"
}

private fun onYellowRangeChanged(
    request: CardCreateRequest,
    yellowRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeYellowRange(yellowRange, value)
    request.cardYellowMin = value.start.roundToInt()
    request.cardYellowMax = value.endInclusive.roundToInt()
}

/**
 * The effect range runs from 0 to 40, so a minimum of 0 can reach cardYellowEffectMin.
 */
private fun onYellowEffectRangeChanged(
    request: CardCreateRequest,
    yellowEffectRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeYellowEffectRange(yellowEffectRange, value)
    request.cardYellowEffectMin = value.start.roundToInt()
    request.cardYellowEffectMax = value.endInclusive.roundToInt()
}

private fun onBlueFlagChanged(
    request: CardCreateRequest,
    blueFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeBlueFlag(blueFlag, value)
    request.cardBlueFlag = if (value) "1" else "0"
}

private fun onBlueRangeChanged(
    request: CardCreateRequest,
    blueRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeBlueRange(blueRange, value)
    request.cardBlueMin = value.start.roundToInt()
    request.cardBlueMax = value.endInclusive.roundToInt()
}

/**
 * Same as the yellow effect handler, writing the blue effect fields.
 */
private fun onBlueEffectRangeChanged(
    request: CardCreateRequest,
    blueEffectRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeBlueEffectRange(blueEffectRange, value)
    request.cardBlueEffectMin = value.start.roundToInt()
    request.cardBlueEffectMax = value.endInclusive.roundToInt()
}

private fun onPurpleFlagChanged(
    request: CardCreateRequest,
    purpleFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writePurpleFlag(purpleFlag, value)
    request.cardPurpleFlag = if (value) "1" else "0"
}

private fun onPurpleRangeChanged(
    request: CardCreateRequest,
    purpleRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writePurpleRange(purpleRange, value)
    request.cardPurpleMin = value.start.roundToInt()
    request.cardPurpleMax = value.endInclusive.roundToInt()
}

private fun onBlackFlagChanged(
    request: CardCreateRequest,
    blackFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeBlackFlag(blackFlag, value)
    request.cardBlackFlag = if (value) "1" else "0"
}

private fun onBlackRangeChanged(
    request: CardCreateRequest,
    blackRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeBlackRange(blackRange, value)
    request.cardBlackMin = value.start.roundToInt()
    request.cardBlackMax = value.endInclusive.roundToInt()
}

/**
 * The grey row's switch lands in cardResetFlag.
 */
private fun onResetFlagChanged(
    request: CardCreateRequest,
    resetFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeResetFlag(resetFlag, value)
    request.cardResetFlag = if (value) "1" else "0"
}

private fun onResetRangeChanged(
    request: CardCreateRequest,
    resetRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeResetRange(resetRange, value)
    request.cardResetMin = value.start.roundToInt()
    request.cardResetMax = value.endInclusive.roundToInt()
}

private fun onGreenRangeChanged(
    request: CardCreateRequest,
    greenRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeGreenRange(greenRange, value)
    request.cardGreenMin = value.start.roundToInt()
    request.cardGreenMax = value.endInclusive.roundToInt()
}

/**
 * The end-card count is stored rounded, so 24.5 becomes 25 in endCardNumNeed.
 */
private fun onEndCardNumChanged(
    request: CardCreateRequest,
    endCardNum: MutableState<Float>,
    value: Float,
) {
    writeEndCardNum(endCardNum, value)
    request.endCardNumNeed = value.roundToInt()
}
