/*
 * Suspends until the given sheet state finishes hiding, so it must be called from a coroutine.
 */
package com.peldevik.planB.ui.common

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
suspend fun hidePlanTipsSheet(sheetState: SheetState) {
    sheetState.hide()
}
