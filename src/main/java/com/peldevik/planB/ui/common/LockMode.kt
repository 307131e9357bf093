/*
 * Draws one selectable lock option. The caller owns the selection state and passes it in as
 * isSelected, and a tap only calls onClick.
 */
package com.peldevik.planB.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A lock kind to pick: its picture and name, framed in blue when selected. */
@Composable
fun LockMode(
    modifier: Modifier = Modifier,
    text: String?,
    @DrawableRes imageId: Int,
    isSelected: Boolean,
    onClick: () -> Unit = {},
) {
    // The border comes before clickable and padding, so the tap area and ripple cover the whole
    // framed box, including the 12 dp padding.
    Column(
        modifier.border(BorderStroke(2.dp, if (isSelected) Color(0xFF5B8CFF) else Color(0xFFE0E0E0)), RoundedCornerShape(12.dp))
            .clickable { onClick() }.padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null when text is null.
        Image(painterResource(imageId), contentDescription = text, modifier = Modifier.size(48.dp))
        // A null text shows as an empty label.
        Text(text ?: "", fontSize = 13.sp, color = if (isSelected) Color(0xFF5B8CFF) else Color(0xFF333333))
    }
}
