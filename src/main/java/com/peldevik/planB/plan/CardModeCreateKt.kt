package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips

/**
 * Four switches share one set of local flags. Each switch hands off to a handler that gets the
 * other three current values and setters for all four flags, so any rule linking the flags lives
 * in those handlers, not here.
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
    // Every flag starts false each time this enters composition, whatever the caller wants.
    // remember is used rather than rememberSaveable, so the flags are lost if the host is
    // recreated. The caller sees them only through onCheckedChange.
    var isAdminChecked by remember { mutableStateOf<Boolean>(false) }
    var isLockChecked by remember { mutableStateOf<Boolean>(false) }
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
        PlanContentTitle(Modifier, title = title, onInfoClick={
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
            // This row shows freezeLabel but reads and writes isAdminChecked.
            PlanSwitch(
                Modifier,
                isChecked = isAdminChecked,
                onCheckedChange = { newValue ->
                    onAdminChanged(
                        onCheckedChange,
                        checked = newValue,
                        currentLock = isLockChecked,
                        currentReset = isResetChecked,
                        currentAdd = isAddChecked,
                        onLockChange = { isLockChecked = it },
                        onResetChange = { isResetChecked = it },
                        onAddChange = { isAddChecked = it },
                        onAdminChange = { isAdminChecked = it }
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
            // This row shows changeLabel but reads and writes isLockChecked.
            PlanSwitch(
                Modifier,
                isChecked = isLockChecked,
                onCheckedChange = { newValue ->
                    onLockChanged(
                        onCheckedChange,
                        checked = newValue,
                        currentAdmin = isAdminChecked,
                        currentReset = isResetChecked,
                        currentAdd = isAddChecked,
                        onAdminChange = { isAdminChecked = it },
                        onResetChange = { isResetChecked = it },
                        onAddChange = { isAddChecked = it },
                        onLockChange = { isLockChecked = it }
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
                isChecked = isResetChecked,
                onCheckedChange = { newValue ->
                    onResetChanged(
                        onCheckedChange,
                        checked = newValue,
                        currentAdmin = isAdminChecked,
                        currentLock = isLockChecked,
                        currentAdd = isAddChecked,
                        onAdminChange = { isAdminChecked = it },
                        onLockChange = { isLockChecked = it },
                        onAddChange = { isAddChecked = it },
                        onResetChange = { isResetChecked = it }
                    )
                }
            )
        }
        // The last row carries the 30.dp bottom padding that closes the rounded card. The first
        // row sits right under the title with no top padding, while the others use 15.dp.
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
            // Only this handler gets accumulateEnabled and a setter for the accumulate dialog
            // flag. That lets it raise the accumulateTips dialog depending on accumulateEnabled,
            // which no other switch can do.
            PlanSwitch(
                Modifier,
                isChecked = isAddChecked,
                onCheckedChange = { newValue ->
                    onAddChanged(
                        accumulateEnabled = accumulateEnabled,
                        onCheckedChange = onCheckedChange,
                        onAccumulateTipsShow = { isAccumulateTipsShown = it },
                        checked = newValue,
                        currentAdmin = isAdminChecked,
                        currentLock = isLockChecked,
                        currentReset = isResetChecked,
                        onAdminChange = { isAdminChecked = it },
                        onLockChange = { isLockChecked = it },
                        onResetChange = { isResetChecked = it },
                        onAddChange = { isAddChecked = it }
                    )
                }
            )
        }

        // AlertDialog draws in its own window, so placing it inside the Column does not change the
        // card's layout. Dismissing it or pressing confirm both just clear the flag.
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
    // This is emitted after the Column rather than inside it. It appears only after the title's
    // info click sets isTipsShown, and its onDismiss clears that flag again.
    if (isTipsShown) {
        PlanTips(title, tips, onDismiss = {
            isTipsShown = false
        })
    }
}
