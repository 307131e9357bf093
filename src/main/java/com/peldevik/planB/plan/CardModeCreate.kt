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
    val showTips = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp))
    ) {
        val frequency = remember { mutableStateOf("") }
        val showDialog = remember { mutableStateOf(false) }
        // Accumulation starts on, but onAccumulateChanged is not called for this initial value, so
        // callers must assume true until the switch is toggled.
        val accumulate = remember { mutableStateOf(true) }

        PlanContentTitle(modifier = Modifier, title = title, startTipsClick = { showTips.value = true })

        PlanInput(
            modifier = Modifier
                .padding(horizontal = 50.dp)
                .fillMaxWidth(),
            content = frequency.value,
            label = inputLabel,
            hint = inputHint,
            startPickTime = { showDialog.value = true }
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
            PlanSwitch(
                modifier = Modifier,
                checkedChange = {
                    accumulate.value = it
                    onAccumulateChanged(it)
                },
                checked = accumulate.value
            )
        }

        if (showDialog.value) {
            // The list order fixes both the column order in the dialog and the order of the joined
            // result.
            val data = listOf(
                AbsPlanFragment.initHourItems(freeType = 47),
                AbsPlanFragment.initMinuteItems(freeType = 0)
            )
            SelectedDialog(
                data = data,
                onDismiss = { showDialog.value = false },
                onConfirm = { result ->
                    var point = ""
                    result.forEach {
                        // Labels are joined in the order of data, hour then minute, so the check
                        // below matches only when both columns are zero.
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

    // The tips dialog is drawn outside the Column, so it is not laid out inside the card.
    if (showTips.value) {
        PlanTips(title = title, value = tips, onDismiss = { showTips.value = false })
    }
}
