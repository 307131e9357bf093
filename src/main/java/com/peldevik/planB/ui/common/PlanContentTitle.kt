/*
 * Lays out one row: title, subtitle, tips mark, then a flexible spacer that pushes the optional
 * content to the end of the row.
 */
package com.peldevik.planB.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Section title of a form card: title, optional subtitle, a "?" that calls onTipsClick (when
 * showIcon) and an optional content (a switch) at the end of the row.
 */
@Composable
fun PlanContentTitle(
    modifier: Modifier = Modifier,
    title: String?,
    showIcon: Boolean = true,
    subtitle: String? = null,
    content: (@Composable () -> Unit)? = null,
    onTipsClick: () -> Unit = {},
) {
    // 22 dp is used on the start side and 13 dp on the end side, so the trailing content sits
    // closer to the edge.
    Row(
        modifier.fillMaxWidth().padding(start = 22.dp, top = 16.dp, end = 13.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null title shows as empty text.
        Text(title ?: "", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111111))
        // The subtitle follows the title with no gap between them.
        if (subtitle != null) Text(subtitle, fontSize = 13.sp, color = Color(0xFF999999))
        if (showIcon) {
            // The outer 6 dp is a gap outside the tap area, and the inner horizontal padding
            // widens the tap area around the "?".
            Text(
                "?", fontSize = 14.sp, color = Color(0xFF5B8CFF),
                modifier = Modifier.padding(start = 6.dp).clickable { onTipsClick() }.padding(horizontal = 6.dp)
            )
        }
        // Takes all the space left over, so the content hugs the end even when the title is short.
        Spacer(Modifier.weight(1f))
        // With no content the row ends at the spacer.
        content?.invoke()
    }
}
