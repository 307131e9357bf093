/*
 * Renders an optional text button in a row: nothing appears when actionText is null, and a null
 * handler makes a click do nothing.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.PlanBarActionSlot(actionText: String?, onActionClick: (() -> Unit)?) {
    if (actionText != null) {
        TextButton(onClick = { onActionClick?.invoke() }) {
            Text(actionText, color = Color(0xFF111111))
        }
    }
}
