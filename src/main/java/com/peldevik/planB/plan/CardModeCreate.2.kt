package com.peldevik.planB.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevik.planB.ui.common.PlanRangeSlider
import com.peldevik.planB.ui.common.PlanSwitch

// A titled row with an optional switch, followed by a range slider that is enabled by the switch state.
@Composable
fun CardModeNumberSet(
    modifier: Modifier,
    title: String,
    tips: String,
    value: ClosedFloatingPointRange<Float>,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    showSwitch: Boolean,
    checked: Boolean,
    onSwitchChange: ((Boolean) -> Unit)?,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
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
                // With a null onSwitchChange, a tap calls nothing and checked stays whatever the
                // caller passes in.
                PlanSwitch(
                    modifier = Modifier.padding(end = 13.dp),
                    checked = checked,
                    onCheckedChange = { onSwitchChange?.invoke(it) },
                )
            }
        }
        // The slider is enabled by checked even when showSwitch is false, so callers without a
        // switch must pass checked = true for the slider to accept input.
        PlanRangeSlider(
            modifier = Modifier.padding(horizontal = 22.dp),
            text = tips,
            value = value,
            valueRange = range,
            steps = steps,
            enable = checked,
            onValueChange = { r -> onValueChange(r) },
        )
    }
}

/**
 * These accessors only read or set the given state's value and keep no copy, so every read sees
 * the latest write.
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

private fun onFirstAuthorityChange(
    setReady: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    thirdState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
    state: Boolean,
) {
    // The write must come before setReady so that setReady receives the new first value rather
    // than the previous one.
    writeFirstAuthority(firstState, state)
    setReady(
        readFirstAuthority(firstState),
        readSecondAuthority(secondState),
        readThirdAuthority(thirdState),
        readFourthAuthority(fourthState),
    )
}

/**
 * Each handler takes its own state right after setReady, so the order of the state parameters
 * differs between handlers. setReady still always receives first, second, third, fourth.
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
    // When permission is missing, the fourth state keeps its old value and setReady is not called,
    // so readiness is not recomputed for this tap.
    if (canCreate.not()) {
        writeDeniedPrompt(promptState, true)
        return
    }
    writeFourthAuthority(fourthState, state)
    setReady(
        readFirstAuthority(firstState),
        readSecondAuthority(secondState),
        readThirdAuthority(thirdState),
        readFourthAuthority(fourthState),
    )
}
