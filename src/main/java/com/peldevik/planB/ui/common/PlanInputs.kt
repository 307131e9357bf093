package com.peldevik.planB.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A value box that is not typed into: a tap calls onClick (which opens a picker). Shows the label
 * above, the text (or the placeholder when empty), the unit after it and an error text in red.
 */
@Composable
fun PlanInput(
    modifier: Modifier = Modifier,
    text: String,
    label: String? = null,
    unit: String? = null,
    placeholder: String? = null,
    error: String? = null,
    onClick: () -> Unit = {},
) {
    Column(modifier.clickable { onClick() }) {
        if (!label.isNullOrEmpty()) Text(label, fontSize = 12.sp, color = Color(0xFF999999))
        Row(
            Modifier.fillMaxWidth().background(Color(0xFFF3F3F3), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text.ifEmpty { placeholder ?: "" }, fontSize = 14.sp, modifier = Modifier.weight(1f),
                color = if (text.isEmpty()) Color(0xFF999999) else Color(0xFF333333)
            )
            if (!unit.isNullOrEmpty()) Text(unit, fontSize = 14.sp, color = Color(0xFF333333))
        }
        if (!error.isNullOrEmpty()) Text(error, fontSize = 12.sp, color = Color(0xFFE53935))
    }
}

/** A one-line typed field with a hint (nickname...). */
@Composable
fun PlanTextInput(
    modifier: Modifier = Modifier,
    text: String,
    hint: String,
    readOnly: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = text, onValueChange = onValueChange, modifier = modifier, readOnly = readOnly,
        singleLine = true, placeholder = { Text(hint) }, keyboardOptions = KeyboardOptions.Default
    )
}

/** A typed field: labelText is its current text, placeholderText shows while it is empty. */
@Composable
fun PlanTextField(
    modifier: Modifier = Modifier,
    labelText: String,
    placeholderText: String,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = labelText, onValueChange = onValueChange, modifier = modifier.fillMaxWidth(),
        singleLine = true, placeholder = { Text(placeholderText, fontSize = 13.sp) }
    )
}
