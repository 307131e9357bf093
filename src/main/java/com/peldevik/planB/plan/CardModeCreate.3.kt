package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanRangeSlider
import com.peldevik.planB.ui.common.PlanSlider
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.plan.card.CardCreateRequest

// Card-count settings: the title, the red, yellow, blue, purple, black, grey and green
// card counts, the red add/remove sliders and the green cards needed to end the task,
// each backed by its remembered range or flag state, plus the tips dialog.
@Composable
fun CardModeAllNumberSet(
    modifier: Modifier,
    request: CardCreateRequest,
    planInfo: JsonObject
) {
    val title = planInfo["CCPF_B_1"].asString ?: "设置卡牌"
    val subtitle = planInfo["CCPF_B_P_1"].asString ?: ""

    // Drives the tips dialog below; the question icon sets it and the dialog's close resets it, so
    // it is the only state controlling visibility.
    val cardSetTip = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PlanContentTitle(
            modifier = Modifier,
            title = title,
            onQuestionIcon = { cardSetTip.value = true }
        )
        // Each starting range equals the defaultRange passed to its slider below; change both
        // together. remember keeps these values only across recompositions, so they reset when
        // this composable leaves composition or on a configuration change.
        var drawN1 = remember { mutableStateOf(1f..120f) }
        // Switch flags start false, so yellow, blue, purple, black and grey begin disabled. Red
        // and green have no switch and are always enabled.
        var drawPh1Enable = remember { mutableStateOf(false) }
        var drawPh1Range = remember { mutableStateOf(1f..80f) }
        var drawPh2Range = remember { mutableStateOf(0f..40f) }
        var drawN2Enable = remember { mutableStateOf(false) }
        var drawN2Range = remember { mutableStateOf(1f..80f) }
        var drawPh3Range = remember { mutableStateOf(0f..40f) }
        var drawN3Enable = remember { mutableStateOf(false) }
        var drawN3Range = remember { mutableStateOf(1f..80f) }
        var drawPh4Enable = remember { mutableStateOf(false) }
        var drawPh4Range = remember { mutableStateOf(1f..40f) }
        var drawPh5Enable = remember { mutableStateOf(false) }
        var drawPh5Range = remember { mutableStateOf(1f..40f) }
        var drawN4Range = remember { mutableStateOf(1f..80f) }
        // Starts at 1 while its slider spans up to 80, the same maximum as the green card count.
        var endNeed = remember { mutableStateOf(1f) }

        CardModeNumberSet(
            modifier = Modifier,
            title = planInfo["CCPF_B_2"].asString ?: "红色卡牌",
            subtitle = planInfo["CCPF_B_3"].asString ?: "红色卡牌数量",
            range = drawN1.value,
            defaultRange = 1f..120f,
            sliderMax = 120,
            showSwitch = false,
            enabled = true,
            onFlag = null,
            onRange = {
                drawN1.value = it
            }
        )
        // The yellow switch also gates the red-add slider that follows, which shares
        // drawPh1Enable.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_4"].asString ?: "黄色卡牌",
            subtitle = planInfo["CCPF_B_5"].asString ?: "黄色卡牌卡牌数量",
            range = drawPh1Range.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = true,
            enabled = drawPh1Enable.value,
            onFlag = { drawPh1Enable.value = it },
            onRange = {
                drawPh1Range.value = it
            }
        )
        // Red cards added per yellow draw; follows the yellow switch
        PlanRangeSlider(
            modifier = Modifier.padding(horizontal = 22.dp),
            title = planInfo["CCPF_B_6"].asString ?: "抽中增加红色卡牌数量",
            enable = drawPh1Enable.value,
            defaultRange = 0f..40f,
            sliderMax = 41,
            currentRange = drawPh2Range.value,
            onRange = {
                drawPh2Range.value = it
            }
        )
        // The blue switch also gates the red-remove slider that follows, which shares
        // drawN2Enable.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_7"].asString ?: "蓝色卡牌",
            subtitle = planInfo["CCPF_B_8"].asString ?: "蓝色卡牌卡牌数量",
            range = drawN2Range.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = true,
            enabled = drawN2Enable.value,
            onFlag = { drawN2Enable.value = it },
            onRange = {
                drawN2Range.value = it
            }
        )
        // Red cards removed per blue draw; follows the blue switch
        PlanRangeSlider(
            modifier = Modifier.padding(horizontal = 22.dp),
            title = planInfo["CCPF_B_9"].asString ?: "抽中减少红色卡牌数量",
            enable = drawN2Enable.value,
            defaultRange = 0f..40f,
            sliderMax = 41,
            currentRange = drawPh3Range.value,
            onRange = {
                drawPh3Range.value = it
            }
        )
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_10"].asString ?: "紫色卡牌",
            subtitle = planInfo["CCPF_B_11"].asString ?: "紫色卡牌数量",
            range = drawN3Range.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = true,
            enabled = drawN3Enable.value,
            onFlag = { drawN3Enable.value = it },
            onRange = {
                drawN3Range.value = it
            }
        )
        // Black and grey use a narrower span of 1 to 40, with sliderMax 40, unlike the other
        // switched colours at 80.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_12"].asString ?: "黑色卡牌",
            subtitle = planInfo["CCPF_B_13"].asString ?: "黑色卡牌数量",
            range = drawPh4Range.value,
            defaultRange = 1f..40f,
            sliderMax = 40,
            showSwitch = true,
            enabled = drawPh4Enable.value,
            onFlag = { drawPh4Enable.value = it },
            onRange = {
                drawPh4Range.value = it
            }
        )
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_14"].asString ?: "灰色卡牌",
            subtitle = planInfo["CCPF_B_15"].asString ?: "灰色卡牌数量",
            range = drawPh5Range.value,
            defaultRange = 1f..40f,
            sliderMax = 40,
            showSwitch = true,
            enabled = drawPh5Enable.value,
            onFlag = { drawPh5Enable.value = it },
            onRange = {
                drawPh5Range.value = it
            }
        )
        // Green mirrors red's layout with no switch and onFlag null. Its count sits alongside the
        // end-task requirement below.
        CardModeNumberSet(
            modifier = Modifier.padding(top = 10.dp),
            title = planInfo["CCPF_B_16"].asString ?: "绿色卡牌",
            subtitle = planInfo["CCPF_B_17"].asString ?: "绿色卡牌卡牌数量",
            range = drawN4Range.value,
            defaultRange = 1f..80f,
            sliderMax = 80,
            showSwitch = false,
            enabled = true,
            onFlag = null,
            onRange = {
                drawN4Range.value = it
            }
        )
        // The bottom padding is set here because this is the last row in the card.
        PlanSlider(
            modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 20.dp),
            title = planInfo["CCPF_B_18"].asString ?: "结束任务需要绿色卡牌数量",
            current = endNeed.value,
            defalutRange = 80f,
            sliderMax = 80,
            onCurrent = {
                endNeed.value = it
            }
        )
    }
    // Placed after the Column so the dialog is not drawn inside the white rounded card. It reuses
    // the section title and subtitle as its content.
    if (cardSetTip.value) {
        PlanTips(
            tips = title,
            tipContent = subtitle,
            onClose = { cardSetTip.value = false }
        )
    }
}
