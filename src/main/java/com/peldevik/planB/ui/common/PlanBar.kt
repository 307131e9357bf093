/*
 * Wraps a centered Material 3 top app bar. The title, tips button and action slot are laid out by
 * this function, while the navigation icon and the action are drawn by PlanBarNavIcon and
 * PlanBarActionSlot.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Top bar of the Compose screens: back (or close) icon, title, an optional "?" tips button and an
 * optional text action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanBar(
    title: String,
    showBack: Boolean = true,
    onBack: () -> Unit = {},
    tips: (() -> Unit)? = null,
    action: String? = null,
    actionClick: (() -> Unit)? = null,
) {
    // A tap on the navigation box calls onBack whatever showBack is. showBack is only passed on to
    // PlanBarNavIcon.
    CenterAlignedTopAppBar(
        title = { Text(title, color = Color(0xFF111111)) },
        navigationIcon = {
            Box(Modifier.padding(horizontal = 12.dp).clickable { onBack() }) { PlanBarNavIcon(showBack) }
        },
        actions = {
            if (tips != null) {
                // Shown only when tips is given, and it comes before the action slot.
                TextButton(onClick = tips) { Text("?", color = Color(0xFF111111)) }
            }
            PlanBarActionSlot(action, actionClick)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
    )
}
