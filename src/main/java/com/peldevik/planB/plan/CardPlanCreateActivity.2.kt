package com.peldevik.planB.plan

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.peldevik.planB.ui.common.PlanFilledButton
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import kotlinx.coroutines.launch

@Composable
fun CardModeCreateUi(
    activity: Activity,
    createTye: String,
    cardType: Int,
    request: CardCreateRequest,
    innerPadding: PaddingValues,
    hostState: SnackbarHostState,
    planInfo: JsonObject,
) {
    // A null value means no inline error is shown under the frequency setting.
    var frequencyMessage by remember { mutableStateOf<String?>(null) }
    // This can only become true through the toggle callback when cardType is 2 or more.
    var isSetOtherCard by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(innerPadding)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        // This spacing is shared by the three setting sections.
        val modifier = Modifier.padding(top = 15.dp).padding(horizontal = 15.dp)
        val coroutineScope = rememberCoroutineScope()
        // 频率设置
        CardModeFrequency(
            modifier = modifier,
            A_1 = planInfo["CCPF_A_1"].asString,
            A_P_1 = planInfo["CCPF_A_P_1"].asString,
            A_2 = planInfo["CCPF_A_2"].asString,
            A_3 = planInfo["CCPF_A_3"].asString,
            frequencyMessage = frequencyMessage,
            onFrequencyChanged = remember(request) {
                { frequency ->
                    request.planIntervalMax = PlanConstant.calculateByStringFormat(frequency) * 60
                    // Choosing any frequency clears the error set by the next-step button.
                    frequencyMessage = null
                }
            },
            onAccumulateChange = remember(request) {
                { b -> request.cardAccumulateFlag = if (b) "1" else "0" }
            },
        )
        // 卡片数量设置
        CardModeAllNumberSet(
            modifier = modifier,
            request = request,
            planInfo = planInfo,
        )
        // 自定义卡片设置
        CardModeCustomSet(
            modifier = modifier,
            isSetOtherCard = isSetOtherCard,
            cardType = cardType,
            request = request,
            planInfo = planInfo,
            isSetOtherCardChanged = remember(cardType, coroutineScope, hostState, planInfo) {
                { b ->
                    // cardType 小于 2 时不能切换，只提示解锁条件
                    if (cardType < 2) {
                        // When cardType is below 2, the toggle only shows the unlock hint and
                        // isSetOtherCard stays unchanged.
                        coroutineScope.launch {
                            val message = planInfo["CCPF_C_T_1"].asString
                            val snackbarMessage = message ?: "邀请2名好友注册即可解锁"
                            hostState.showSnackbar(snackbarMessage)
                        }
                    } else {
                        isSetOtherCard = b
                    }
                }
            },
        )

        PlanFilledButton(
            modifier = Modifier.padding(top = 40.dp, bottom = 55.dp).padding(horizontal = 65.dp),
            text = "下一步",
            onClick = remember(request, coroutineScope, hostState, planInfo, activity, createTye) {
                {
                    // The request goes to step two only when both checks pass. Its planType is 11
                    // when createUserRole is "1" and 12 otherwise.
                    when {
                        // Checks run in order, so a missing frequency is reported before the card
                        // counts are compared. A planIntervalMax of 0 counts as no frequency
                        // chosen, and it also sets the inline message.
                        request.planIntervalMax == 0 -> {
                            frequencyMessage = "有必填内容未设置"
                            coroutineScope.launch {
                                hostState.showSnackbar("有必填内容未设置")
                            }
                        }
                        // Unlocking may need no more green cards than the set minimum. For
                        // example, a minimum of 3 with 5 needed stops here.
                        request.cardGreenMin < request.endCardNumNeed -> {
                            coroutineScope.launch {
                                val message = planInfo["CCPF_B_T_1"].asString
                                val snackbarMessage = message ?: "开锁所需绿卡数量不能超过设置绿卡总数"
                                hostState.showSnackbar(snackbarMessage)
                            }
                        }
                        else -> CardPlanCreateStep2Activity.start(
                            activity = activity,
                            planFlow = createTye,
                            request = request,
                            planType = if (request.createUserRole == "1") 11 else 12,
                        )
                    }
                }
            },
        )
    }

}
