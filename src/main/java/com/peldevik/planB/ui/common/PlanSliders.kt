/*
 * Two stateless Compose controls for plan settings: a single-value slider and a range slider. Each
 * is a Column with a title row above the Material3 control. In that row the title takes the spare
 * width and the rounded value sits at the right. The caller owns the value and must pass each
 * change from onValueChange back in, or the thumb will not move. The title is also the control's
 * content description.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Slider from 0 to maxValue with steps whole positions, title and the current value shown above.
 */
@Composable
fun PlanSlider(
    modifier: Modifier = Modifier,
    title: String,
    value: Float,
    maxValue: Float,
    steps: Int,
    enabled: Boolean = true,
    onValueChange: (Float) -> Unit,
) {
    Column(modifier) {
        Row(Modifier.fillMaxWidth()) {
            Text(title, fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
            // roundToInt gives the nearest whole number, so a value of 2.6 shows as 3.
            Text(value.roundToInt().toString(), fontSize = 14.sp, color = Color(0xFF5B8CFF))
        }
        // Material3 steps counts only the stops between the two ends, so steps - 1 is passed. For
        // example, maxValue 10 and steps 10 give 9 inner stops and the positions 0, 1, … 10. A
        // steps value of 0 or 1 is clamped to 0, which gives a continuous slider.
        Slider(
            value = value, onValueChange = onValueChange, enabled = enabled, modifier = Modifier.semantics { contentDescription = title },
            valueRange = 0f..maxValue, steps = (steps - 1).coerceAtLeast(0)
        )
    }
}

/**
 * Range slider over valueRange in whole numbers, title and the chosen range shown above.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanRangeSlider(
    modifier: Modifier = Modifier,
    title: String,
    value: ClosedFloatingPointRange<Float>,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    enable: Boolean = true,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit,
) {
    Column(modifier) {
        Row(Modifier.fillMaxWidth()) {
            Text(title, fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
            // Shows both ends rounded, e.g. a range of 18.2..35.0 shows "18-35".
            Text("${value.start.roundToInt()}-${value.endInclusive.roundToInt()}", fontSize = 14.sp, color = Color(0xFF5B8CFF))
        }
        // The inner stops are the whole-number span minus one, capped at steps. For valueRange
        // 1..30 and steps 100, the span is 29, which gives 28 inner stops and one position per
        // whole number. A span under 1 gives 0 stops, which means continuous. coerceIn throws when
        // steps is negative, so steps must be at least 0.
        RangeSlider(
            value = value, onValueChange = onValueChange, enabled = enable, valueRange = valueRange,
            modifier = Modifier.semantics { contentDescription = title },
            steps = ((valueRange.endInclusive - valueRange.start).roundToInt() - 1).coerceIn(0, steps)
        )
    }
}
