/*
 * A RowScope composable lambda, shaped like directMessageLabel, that shows one fixed 14sp text.
 */
package com.peldevik.planB.ui.main.apply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val passLabel: @Composable RowScope.() -> Unit = {
    Text("通过", fontSize = 14.sp)
}
