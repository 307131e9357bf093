/*
 * Shows a modal bottom sheet that opens straight to full height, with a bold title, body text and
 * a full-width confirm button; a null title or content shows as empty text. onDismiss is reached
 * in two ways. A swipe or an outside tap goes through onDismissRequest directly. The button first
 * runs hidePlanTipsSheet in a coroutine and calls onDismiss when that job ends. The sheet stays on
 * screen while PlanTips is composed, so the caller drops it from onDismiss.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Bottom sheet with a title, a text and a "我知道了" button; onDismiss runs once the sheet is gone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanTips(title: String?, content: String?, onDismiss: () -> Unit = {}) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is bound to the composition and is used only to run the hide step from the
    // button's click.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp)) {
            Text(title ?: "", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111111))
            Text(content ?: "", fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.padding(vertical = 16.dp))
            PlanFilledButton(Modifier.fillMaxWidth().padding(bottom = 20.dp), "我知道了") {
                // invokeOnCompletion also fires when the job is cancelled or fails, so onDismiss
                // runs even if the hide step does not finish normally.
                scope.launch { hidePlanTipsSheet(sheetState) }.invokeOnCompletion { onDismiss() }
            }
        }
    }
}
