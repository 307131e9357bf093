package com.peldevik.planB.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.plan.card.CardCreateRequest

/**
 * Settings block for up to five custom card types. The switch state is hoisted: customEnable comes
 * from the caller, so the caller must pass the new value back through onEnableChanged for the
 * switch and the rows to change.
 */
@Composable
fun CardModeCustomSet(
    modifier: Modifier, customEnable: Boolean, i: Int,
    request: CardCreateRequest,
    planInfo: JsonObject,
    onEnableChanged: (Boolean) -> Unit
) {
    val title = planInfo.get("CCPF_C_1").asString ?: "自定义卡牌"
    val tips = planInfo.get("CCPF_C_P_1").asString ?: ""
    val namePlaceholder = planInfo.get("CCPF_C_7").asString ?: "牌名称 （限8个字）"
    val descPlaceholder = planInfo.get("CCPF_C_8").asString ?: "卡牌说明（限30个字）"
    // Kept across recompositions so the tips dialog stays open until its dismiss callback runs.
    var tipsOpen by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color.White,
                shape = RoundedCornerShape(22.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For the subtitle, i = 3 shows "（2/2）" and i = 1 shows "（1/2）". Only the upper end is
        // capped, so a negative i is shown as it is.
        PlanContentTitle(
            Modifier,
            title,
            false,
            // 数量最多显示为 2
            subtitle = "（${if (i > 2) 2 else i}/2）",
            switch = {
                // 开关
                PlanSwitch(
                    modifier = Modifier,
                    checked = customEnable,
                ) {
                    onEnableChanged(it)
                }
            },
            onShowTips = { tipsOpen = true }
        )

        // The rows are composed only while enabled. Turning the switch off leaves the cardCustomN
        // fields of request holding whatever they last held.
        if (customEnable) {
            // Each row writes straight into request, and row order fixes the slot: the first row
            // fills the cardCustom1 fields and the fifth fills the cardCustom5 fields. The flag is
            // stored as the string "1" or "0".
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_2").asString ?: "类型一",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom1Flag = if (flag) "1" else "0"
                request.cardCustom1Name = name
                request.cardCustom1Info = info
                request.cardCustom1Min = min
                request.cardCustom1Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_3").asString ?: "类型二",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom2Flag = if (flag) "1" else "0"
                request.cardCustom2Name = name
                request.cardCustom2Info = info
                request.cardCustom2Min = min
                request.cardCustom2Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_4").asString ?: "类型三",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom3Flag = if (flag) "1" else "0"
                request.cardCustom3Name = name
                request.cardCustom3Info = info
                request.cardCustom3Min = min
                request.cardCustom3Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_5").asString ?: "类型四",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom4Flag = if (flag) "1" else "0"
                request.cardCustom4Name = name
                request.cardCustom4Info = info
                request.cardCustom4Min = min
                request.cardCustom4Max = max
            }
            CardModeCustomContent(
                modifier = Modifier,
                title = planInfo.get("CCPF_C_6").asString ?: "类型五",
                namePlaceholder = namePlaceholder,
                descPlaceholder = descPlaceholder
            ) { flag, name, info, min, max ->
                request.cardCustom5Flag = if (flag) "1" else "0"
                request.cardCustom5Name = name
                request.cardCustom5Info = info
                request.cardCustom5Min = min
                request.cardCustom5Max = max
            }
        }
    }

    // Drawn after the Column rather than inside the card, with the card title reused as the dialog
    // title.
    if (tipsOpen) {
        PlanTips(tipsTitle = title, tips = tips) {
            tipsOpen = false
        }
    }
}
