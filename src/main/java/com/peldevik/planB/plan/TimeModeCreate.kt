/*
 * Builds two Compose cards for creating a time-based plan: one sets a lock duration and one holds
 * three admin switches. The duration card lets the user choose a fixed length or a random range.
 * Each length is chosen in a day/hour/minute picker dialog, and each confirmed pick is checked
 * against the other bound before it is stored. Both cards keep all their values in remembered
 * local state. After each accepted change they report the complete current values through
 * onCheckedChange, not just the field that moved. Tapping a card's title opens PlanTips, and the
 * two previews render both cards.
 */
package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevik.planB.ui.common.PlanButton
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanInput
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.ui.plan.PlanConstant
import kotlinx.coroutines.launch

/**
 * Reports (mode, first, second) to the caller; in fixed mode both strings are the single duration,
 * so callers can always read the pair. The mode parameter only seeds the remembered state, so a
 * later change to it from the caller is ignored.
 */
@Composable
fun TimeModeCreateUiDuration(
    modifier: Modifier = Modifier,
    mode: Int = 1,
    startLabel: String? = null,
    endLabel: String? = null,
    singleLabel: String? = null,
    tipsDescription: String = "",
    title: String = "上锁时长",
    fixedButtonText: String = "固定时间",
    randomButtonText: String = "随机时间",
    singlePlaceholder: String = "点击设置时间",
    startPlaceholder: String = "点击设置最短时间",
    startOverEndMessage: String = "最短时间不能大于最长时间",
    endUnderStartMessage: String = "最长时间不能小于最短时间",
    endPlaceholder: String = "点击设置最长时间",
    state: SnackbarHostState = remember { SnackbarHostState() },
    onCheckedChange: (Int, String, String) -> Unit
) {
    // 1 = fixed duration, 0 = random duration
    val mCheckedMode = remember{mutableStateOf(mode)}
    // 0 = no picker, 1 = start picker, 2 = end picker, 3 = single picker
    val mShowTimePickerDlg = remember{mutableStateOf(0)}
    // All three durations start empty and are never seeded from parameters, so a callback can
    // carry "" for any bound not yet picked.
    val mStartDuration = remember{mutableStateOf("")}
    val mEndDuration = remember{mutableStateOf("")}
    val mSingleDuration = remember{mutableStateOf("")}
    val mShowTips = remember { mutableStateOf(false) }
    // showSnackbar suspends, and the dialog's confirm lambda is not a coroutine, so rejections are
    // shown through this scope.
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        PlanContentTitle(modifier = Modifier, title = title) {
            mShowTips.value = true
        }

        Row(modifier = Modifier
            .padding(horizontal = 26.dp)
            .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            PlanButton(Modifier, fixedButtonText,
                mCheckedMode.value == 1, true) {
                mCheckedMode.value = 1
                // Switching to fixed sends the single duration as both values, even if it is still
                // empty.
                onCheckedChange(mCheckedMode.value, mSingleDuration.value, mSingleDuration.value)
            }
            PlanButton(Modifier, randomButtonText,
                mCheckedMode.value == 0, true) {
                mCheckedMode.value = 0
                // Switching to random resends the stored range, which keeps whatever was picked
                // before switching away.
                onCheckedChange(mCheckedMode.value, mStartDuration.value, mEndDuration.value)
            }
        }
        Row(modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 30.dp), horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically) {
            // Only 0 shows the range inputs; 1, or any other value, shows the single input.
            if(mCheckedMode.value == 0) {
                PlanInput(modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .weight(1f), text = mStartDuration.value,
                    placeholder = startPlaceholder,
                    label = startLabel) {
                    // The picker code is read later in the confirm lambda to decide which field
                    // the chosen duration is written to.
                    mShowTimePickerDlg.value = 1
                }
                Text(text = "—", modifier = Modifier
                    .padding(horizontal = 8.dp), color = Color(0xFF979797), fontSize = 12.sp)
                PlanInput(modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .weight(1f), text = mEndDuration.value,
                    placeholder = endPlaceholder,
                    label = endLabel) {
                    mShowTimePickerDlg.value = 2
                }
            }else {
                PlanInput(modifier = Modifier
                    .padding(horizontal = 38.dp)
                    .fillMaxWidth(), text = mSingleDuration.value,
                    placeholder = singlePlaceholder,
                    label = singleLabel) {
                    mShowTimePickerDlg.value = 3
                }
            }
        }
    }
    // Any nonzero code opens the same three-column dialog; the fields differ only in how the
    // result is checked and stored.
    if(mShowTimePickerDlg.value != 0) {
        SelectedDialog(items = listOf(AbsPlanFragment.initDayItems(),
            AbsPlanFragment.initHourItems(23),
            AbsPlanFragment.initMinuteItems(0)),
            onDismissRequest = {
                mShowTimePickerDlg.value = 0
            }) {
            val sbDuration = StringBuilder()
            // Joins the first element of each selected column in order: day, then hour, then
            // minute.
            it.forEach {
                sbDuration.append(it?.first)
            }
            val strTmp = sbDuration.toString()
            // an all-zero duration is raised to one minute
            val duration = if(strTmp == "00天00时00分") "00天00时01分" else strTmp
            // Marks a rejected pick: the stored value stays unchanged, no callback fires, and the
            // dialog is already closed in the rejecting branch.
            var isIllegal = false
            // A start pick is checked only when an end exists; the check is strict, so a start
            // equal to the end is accepted.
            if(mShowTimePickerDlg.value == 1){
                if(mEndDuration.value.isNotEmpty()) {
                    val endDayHourMinute =
                        PlanConstant.calculateByDayHourMinuteFormat(mEndDuration.value)
                    val durationTemp =
                        PlanConstant.calculateByDayHourMinuteFormat(duration)
                    // For example, with an end converting to 120 and a pick converting to 150, the
                    // pick is rejected. A pick converting to 120 is stored.
                    if(durationTemp > endDayHourMinute) {
                        isIllegal = true
                        mShowTimePickerDlg.value = 0
                        scope.launch { state.showSnackbar(startOverEndMessage) }
                    }else{
                        mStartDuration.value = duration
                    }
                }else{
                    mStartDuration.value = duration
                }
            }else if(mShowTimePickerDlg.value == 2){
                // Mirrors the start check: the end must not be below the start, and an equal value
                // is accepted.
                if(mStartDuration.value.isNotEmpty()) {
                    val startDayHourMinute =
                        PlanConstant.calculateByDayHourMinuteFormat(mStartDuration.value)
                    if(PlanConstant.calculateByDayHourMinuteFormat(duration) < startDayHourMinute){
                        isIllegal = true
                        mShowTimePickerDlg.value = 0
                        scope.launch { state.showSnackbar(endUnderStartMessage) }
                    }else{
                        mEndDuration.value = duration
                    }
                }else{
                    mEndDuration.value = duration
                }
            }else{
                mSingleDuration.value = duration
            }
            // The callback follows the current mode rather than the picker that was used, so the
            // caller always gets the full pair for that mode.
            if(!isIllegal){
                if(mCheckedMode.value == 0){
                    onCheckedChange(mCheckedMode.value, mStartDuration.value, mEndDuration.value)
                }else{
                    onCheckedChange(mCheckedMode.value, mSingleDuration.value, mSingleDuration.value)
                }
                // The dialog is closed only after the callback, so one accepted pick leads to
                // exactly one report.
                mShowTimePickerDlg.value = 0
            }
        }
    }
    // Opened by the title tap; the dismiss callback is the only path that hides it.
    if(mShowTips.value) {
        PlanTips(title, tipsDescription, onDismiss = {
            mShowTips.value = false
        })
    }

}

/**
 * Reports (hide, change, pause) in that fixed order after every toggle. All three start false and
 * cannot be preset by the caller.
 */
@Composable
fun TimeModeCreateUiAdminAuthority(
    modifier: Modifier = Modifier,
    title: String,
    desc: String,
    hideTimeLabel: String = "隐藏时间",
    changeTimeLabel: String = "更改时间",
    pauseTimeLabel: String = "暂停时间",
    onCheckedChange: (Boolean, Boolean, Boolean) -> Unit
){
    // Each flag has its own state, so each switch shows only its own value, while each report
    // includes all three.
    val mCheckedHideTime = remember{ mutableStateOf(false) }
    val mCheckedChangeTime = remember{ mutableStateOf(false) }
    val mCheckedPauseTime = remember{ mutableStateOf(false) }
    val mShowTips = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        PlanContentTitle(modifier = Modifier, title = title) {
            mShowTips.value = true
        }
        Row(modifier = Modifier
            .padding(start = 22.dp, top = 0.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically){
            Text(text = hideTimeLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The local state is updated before the callback, so the reported triple already
            // contains the new value.
            PlanSwitch(modifier = Modifier, checked = mCheckedHideTime.value) {
                mCheckedHideTime.value = it
                onCheckedChange(mCheckedHideTime.value, mCheckedChangeTime.value, mCheckedPauseTime.value)
            }
        }
        Row(modifier = Modifier
            .padding(start = 22.dp, top = 15.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically){
            Text(text = changeTimeLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            PlanSwitch(modifier = Modifier, checked = mCheckedChangeTime.value) {
                mCheckedChangeTime.value = it
                onCheckedChange(mCheckedHideTime.value, mCheckedChangeTime.value, mCheckedPauseTime.value)
            }
        }
        // Only the last row gets bottom padding, which closes the card's white background below
        // the final switch.
        Row(modifier = Modifier
            .padding(start = 22.dp, top = 15.dp, end = 13.dp, bottom = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically){
            Text(text = pauseTimeLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            PlanSwitch(modifier = Modifier, checked = mCheckedPauseTime.value) {
                mCheckedPauseTime.value = it
                onCheckedChange(mCheckedHideTime.value, mCheckedChangeTime.value, mCheckedPauseTime.value)
            }
        }
    }

    // The same title/description tip pattern as the duration card, here using desc as the body.
    if(mShowTips.value) {
        PlanTips(title, desc, onDismiss = {
            mShowTips.value = false
        })
    }
}

/**
 * Stacks both modes so the single input and the range inputs can be compared side by side.
 */
@Composable
@Preview
fun PreviewTimeModeCreateUiDuration() {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Passes a no-op callback, because onCheckedChange has no default value.
        TimeModeCreateUiDuration(modifier = Modifier.padding(15.dp), mode = 1, onCheckedChange = { _, _, _ -> })
        TimeModeCreateUiDuration(modifier = Modifier.padding(15.dp), mode = 0, onCheckedChange = { _, _, _ -> })
    }
}

@Composable
@Preview
fun PreviewTimeModeCreateUiAdminAuthority(){
    // Uses an empty desc and a no-op callback; only the title and the three default labels show
    // content.
    TimeModeCreateUiAdminAuthority(modifier = Modifier, title = "管理者权限", desc = "", onCheckedChange = { _, _, _-> })
}
