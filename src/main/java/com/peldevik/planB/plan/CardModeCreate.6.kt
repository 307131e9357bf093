package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

// Preview composables for the card-creation screens.

@Preview(showBackground = true, name = "管理员发卡模式创建界面")
@Composable
fun PreviewCreateAuthority() {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The four-argument callback ignores every value, so interacting with the preview has no
        // effect. Padding leaves the bottom edge at zero.
        CardModeCreateUiAdminAuthority(modifier = Modifier.padding(
            start = 15.dp,
            top = 15.dp,
            end = 15.dp
        )) { _, _, _, _ -> }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewCustomContent() {
    // The white fill with 22.dp rounded corners gives both entries one shared card backdrop, which
    // the plain showBackground fill does not round.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.White,
                shape = RoundedCornerShape(22.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CardModeCustomContent(modifier = Modifier.padding(
            start = 15.dp,
            top = 15.dp,
            end = 15.dp
        ),
            "类型一", "牌名称 （限8个字）", "卡牌说明（限30个字）") { _, _, _, _, _ -> }
        // This call differs from the one above only in its first text argument, so the preview
        // shows both variants stacked for comparison.
        CardModeCustomContent(modifier = Modifier.padding(
            start = 15.dp,
            top = 15.dp,
            end = 15.dp
        ),
            "类型二", "牌名称 （限8个字）", "卡牌说明（限30个字）") { _, _, _, _, _ -> }
    }
}
