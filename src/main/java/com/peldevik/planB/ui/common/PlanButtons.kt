/*
 * Provides stateless form controls. Every checked value comes from the caller, and taps are only
 * reported back through the callbacks.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Option button of the forms: filled blue when checked, outlined grey otherwise. */
@Composable
fun PlanButton(
    modifier: Modifier = Modifier,
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    // checked sets the border, fill and text colour together. The text is limited to one line, so
    // long labels are cut.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, if (checked) Color(0xFF5B8CFF) else Color(0xFFDDDDDD)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (checked) Color(0xFF5B8CFF) else Color.White,
            contentColor = if (checked) Color.White else Color(0xFF333333),
        ),
    ) { Text(label, fontSize = 13.sp, maxLines = 1) }
}

/** Wide filled action button ("下一步", "完成"). */
@Composable
fun PlanFilledButton(modifier: Modifier = Modifier, text: String, onClick: () -> Unit = {}) {
    // The corner radius is half the height (23 of 46 dp), which gives a full pill shape.
    Button(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        shape = RoundedCornerShape(23.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5B8CFF), contentColor = Color.White),
    ) { Text(text, fontSize = 16.sp) }
}

/**
 * A thin wrapper over the Material Switch. The switch moves only when the caller passes the new
 * checked value back in.
 */
@Composable
fun PlanSwitch(modifier: Modifier = Modifier, checked: Boolean, onCheckedChange: (Boolean) -> Unit = {}) {
    Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier)
}

/** A check box with its name; the whole row toggles. */
@Composable
fun PlanCheckBox(modifier: Modifier = Modifier, name: String, checked: Boolean, onClick: () -> Unit) {
    // The Row itself has no click handler.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Tapping the box calls onClick and drops the new value, so the caller flips its own
        // state.
        Checkbox(checked = checked, onCheckedChange = { onClick() })
        Text(name, fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.padding(start = 4.dp))
    }
}
