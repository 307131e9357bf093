/*
 * Hosts the screen's snackbar messages from the given state.
 */
package com.peldevik.planB.plan

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarContent(hostState: SnackbarHostState) {
    SnackbarHost(hostState)
}
