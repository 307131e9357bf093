package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.peldevik.planB.R
import com.peldevik.planB.ui.common.LockMode
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanTips
import jsc.kit.wheel.base.WheelItem

/**
 * Lets the user pick the lock type: 0 for the picture lock, 1 for the password lock.
 * Tapping the title shows [tips] in a dialog.
 */
@Composable
fun PlanLockType(
    modifier: Modifier = Modifier,
    title: String? = "上锁方式",
    tips: String? = "",
    pictureLabel: String? = "密码图片",
    passwordLabel: String? = "忘记密码",
    onTypeChangedChanged: (Int) -> Unit,
) {
    // Starts on the picture lock (0) without calling onTypeChangedChanged, so callers must treat 0
    // as the default. Held with remember, so it resets when this composable leaves the
    // composition.
    var selected by remember { mutableStateOf(0) }
    var showTips by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tapping the title only raises showTips; the dialog itself is drawn below the Column.
        PlanContentTitle(
            modifier = Modifier,
            title = title,
        ) { showTips = true }
        Row(
            modifier = Modifier
                .padding(bottom = 30.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            LockMode(
                modifier = Modifier.padding(horizontal = 14.dp),
                text = pictureLabel,
                imageId = R.drawable.ic_lock_picture,
                isSelected = selected == 0,
            ) {
                selected = 0
                // Fires on every tap, including a tap on the mode that is already selected.
                onTypeChangedChanged(selected)
            }
            LockMode(
                modifier = Modifier.padding(horizontal = 14.dp),
                text = passwordLabel,
                imageId = R.drawable.ic_lock_password,
                isSelected = selected == 1,
            ) {
                selected = 1
                onTypeChangedChanged(selected)
            }
        }
    }
    if (showTips) {
        // Closing the tips dialog clears the flag, so it can be opened again.
        PlanTips(title = title, message = tips) { showTips = false }
    }
}

/**
 * Shows one wheel per entry of items. The array passed to onConfirmation has items.size slots in
 * the same order, and its entries start as null.
 */
@Composable
fun SelectedDialog(
    items: List<Array<WheelItem>>,
    onDismissRequest: () -> Unit,
    onConfirmation: (selectedItems: Array<Pair<String, Int>?>) -> Unit,
) {
    // One slot per wheel, filled in as the user picks values
    val selected = arrayOfNulls<Pair<String, Int>>(items.size)
    Dialog(onDismissRequest = { onDismissRequest() }) {
        Card(
            modifier = Modifier
                .height(200.dp)
                .padding(16.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            // Gets the same array instance, so picks made inside are seen by the caller's
            // onConfirmation.
            SelectedDialogContent(
                onDismissRequest = onDismissRequest,
                onConfirmation = onConfirmation,
                selectedDate = selected,
                items = items
            )
        }
    }
}
