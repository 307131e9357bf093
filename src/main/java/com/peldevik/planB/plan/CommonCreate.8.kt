package com.peldevik.planB.plan

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.peldevik.planB.web.http.ImFriend
import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.base.WheelItemView

/**
 * Wraps a WheelItemView at a fixed width of 100dp and reports each selection as its display text
 * plus its index.
 */
@Composable
fun MyWheelItemView(list: Array<WheelItem>, onItemSelected: (String, Int) -> Unit) {
    // Kept in Compose state so the index survives recomposition and can be reapplied in update.
    val currentItemId = remember { mutableStateOf(0) }
    // The factory runs only once per view, so a later change to list never reaches the wheel
    // through setItems.
    AndroidView(
        modifier = Modifier.width(100.dp),
        factory = { context ->
            WheelItemView(context).apply {
                //滚动监听
                setOnSelectedListener { _, position ->
                    currentItemId.value = position
                    // Indexes list directly, so position must lie inside the array given to
                    // setItems.
                    val wheelItem = list[position]
                    // A missing showText is reported as an empty string, never as null.
                    val text = wheelItem?.showText ?: ""
                    onItemSelected(text, position)
                }
                setItems(list)
            }
        },
        update = {
            //恢复选中的索引
            it.setSelectedIndex(currentItemId.value)
        },
    )
}

@Preview(
    showSystemUi = true,
    device = Devices.PIXEL_4,
)
@Composable
fun PreviewCommonModeTypeShow() {
    val modifier =
        Modifier
            .padding(15.dp)
    CommonModeTypeShow(
        modifier,
        "计划时间显示",
        arrayOf("准确时间", "大概时间", "隐藏时间"),
        false,
        false,
        null,
        null,
        null,
        null,
        null,
        "无限制",
        null,
        null,
        null,
        null,
        null,
        { w, i, v -> },
        { checked -> },

        )
}

@Preview(
    showSystemUi = true,
    device = Devices.PIXEL_4,
)
@Composable
fun PreviewCommonModeCreateUiTemporary() {
    val modifier =
        Modifier
            .padding(15.dp)
    CommonModeCreateUiTemporary(
        modifier,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        false,
        null,
        null,
        null,
        null,
        null,
        0,
        false,
        null,
        null,
        { p0, p1, p2 -> },
        { p0, p1 -> },
        { p0, p1 -> },
        { p0 -> }
    )
}

@Preview(
    showSystemUi = true,
    device = Devices.PIXEL_4,
)
@Composable
fun PreviewCommonModeCreateUiSafe() {
    val modifier =
        Modifier
            .padding(15.dp)
    // An empty friend list previews the layout with nothing to choose.
    val list = listOf<ImFriend>()
    CommonModeCreateUiSafe(
        modifier,
        null,
        null,
        "remote",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "请选择",
        list,
        false,
        null,
        0,
        false,
        0,
        false,
        0,
        false,
        null,
        { p0 -> },
        { p0 -> },
        { p0 -> },
        { p0 -> },
        { p0 -> },
        { p0 -> },
        {}
    )
}
