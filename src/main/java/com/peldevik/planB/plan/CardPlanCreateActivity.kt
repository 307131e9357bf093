/*
 * Collects the first step of a card plan setup and passes it on to step two. start puts the
 * creation options into Intent extras. onCreate reads them back with defaults, fills one
 * CardCreateRequest, loads the screen text from a JSON string in shared preferences, and hands all
 * of it to CardModeCreateUi. That composable gives the same request to the frequency, card count
 * and custom card sections, which write their fields into it as the user edits. The next button
 * then checks the request and starts CardPlanCreateStep2Activity with it.
 */
package com.peldevik.planB.plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.user.UserManager
import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.peldevik.planB.ui.common.PlanFilledButton
import kotlinx.coroutines.launch

class CardPlanCreateActivity : ComponentActivity() {
    companion object {
        private const val TAG = "TimePlanCreateActivity"
        /**
         * The extra keys written here must match the ones onCreate reads. A null bleLock is stored
         * as a null extra and comes back as null in bltAddress.
         */
        fun start(context: Context, createTye: String, lockType: Int, lockUse: String, bleLock: String?) {
            val intent = Intent(context, CardPlanCreateActivity::class.java)
            intent.putExtra("create_type", createTye)
            intent.putExtra("lock_type", lockType)
            intent.putExtra("lock_use", lockUse)
            intent.putExtra("ble_lock", bleLock)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bleLock = intent.getStringExtra("ble_lock")
        // A missing create_type counts as "self", which makes safeLock "0" below. Any other value
        // gives "1".
        val createType = intent.getStringExtra("create_type") ?: "self"
        val lockType = intent.getIntExtra("lock_type", PlanConstant.typeLockPicture)
        val req = CardCreateRequest()
        // A missing lock_use defaults to "1", and that value later picks from = 11 when step two
        // is started.
        req.createUserRole = intent.getStringExtra("lock_use")?: "1"
        req.codeType = lockType.toString()
        // With no logged-in user, createUser is an empty string and inviteNum falls back to 0. At
        // 0 the custom card switch only ever shows its unlock hint.
        req.createUser = UserManager.user?.userId ?: ""
        req.bltAddress = bleLock
        req.propFlag = "1"
        req.propNum = 1
        req.safeLock = if (createType == "self") "0" else "1"
        // When nothing is stored, the "{}" default parses to an empty JsonObject. The cast
        // requires any stored text to be a JSON object.
        val sp = getSharedPreferences("sp_plan_tips", MODE_PRIVATE)
        val planTips = sp.getString("plan_tips", "{}")
        val planInfo = JsonParser().parse(planTips) as JsonObject
        val invited = UserManager.user?.inviteNum ?: 0
        setContent {
            MyApplicationTheme(false, false) {
                val snackbarHostState = remember { SnackbarHostState() }
                // The Scaffold's inner padding and the one SnackbarHostState are passed down, so
                // every message from the sections shows in this Scaffold's snackbar host.
                Scaffold(
                    modifier = Modifier,
                    topBar = {
                        PlanBar(title = "创建卡牌计划", onBack = ::finish)
                    },
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    containerColor = Color(0xFFF9F9F9)
                ) {
                    CardModeCreateUi(
                        activity = this@CardPlanCreateActivity,
                        createTye = createType,
                        inviteNum = invited,
                        request = req,
                        innerPadding = it,
                        hostState = snackbarHostState,
                        planInfo = planInfo
                    )
                }
            }
        }
    }
}

/**
 * Only two values live in Compose state here: the frequency hint and the custom card switch.
 * Everything else the user enters is written straight into request's fields.
 */
@Composable
fun CardModeCreateUi(
    activity: Activity,
    createTye: String,
    inviteNum: Int,
    request: CardCreateRequest,
    innerPadding: PaddingValues,
    hostState: SnackbarHostState,
    planInfo: JsonObject,
) {
    // Null means no hint is shown. The next button sets it when planIntervalMax is 0, and setting
    // a frequency clears it again.
    var frequencyMessage by remember { mutableStateOf<String?>(null) }
    // This can only become true through the toggle callback when inviteNum is 2 or more.
    var isSetOtherCard by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(innerPadding)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        // The three sections share this modifier, which gives each one 15dp of top padding and
        // 15dp of horizontal padding.
        val modifier = Modifier.padding(top = 15.dp).padding(horizontal = 15.dp)
        val coroutineScope = rememberCoroutineScope()
        // 频率设置
        CardModeFrequency(
            modifier = modifier,
            title = planInfo["CCPF_A_1"].asString,
            tips = planInfo["CCPF_A_P_1"].asString,
            inputLabel = planInfo["CCPF_A_2"].asString,
            accumulateLabel = planInfo["CCPF_A_3"].asString,
            inputHint = frequencyMessage,
            onFrequencyRestrictSet = remember(request) {
                { frequency ->
                    request.planIntervalMax = PlanConstant.calculateByStringFormat(frequency) * 60
                    // planIntervalMax is the value from calculateByStringFormat times 60, so 30
                    // gives 1800. If that value is 0, the interval stays 0 and the next button
                    // still blocks even though the hint is cleared here.
                    frequencyMessage = null
                }
            },
            onAccumulateChanged = remember(request) {
                { accumulate -> request.cardAccumulateFlag = if (accumulate) "1" else "0" }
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
            customEnable = isSetOtherCard,
            inviteNum = inviteNum,
            request = request,
            planInfo = planInfo,
            onEnableChanged = remember(inviteNum, coroutineScope, hostState, planInfo) {
                { enable ->
                    // inviteNum 小于 2 时不能切换，只提示解锁条件
                    if (inviteNum < 2) {
                        // When inviteNum is below 2, the toggle only shows the unlock hint and
                        // isSetOtherCard stays unchanged.
                        coroutineScope.launch {
                            // showSnackbar suspends until the message is dismissed. Launching it
                            // in coroutineScope keeps the toggle callback from blocking.
                            hostState.showSnackbar(planInfo["CCPF_C_T_1"].asString ?: "邀请2名好友注册即可解锁")
                        }
                    } else {
                        // On the next recomposition, CardModeCustomSet receives this new value as
                        // customEnable.
                        isSetOtherCard = enable
                    }
                }
            },
        )

        // The remember keys list every outside value the click lambda captures. If any of them
        // changes, a new lambda is built, so the click never runs with a stale activity, request
        // or createTye.
        PlanFilledButton(
            modifier = Modifier.padding(top = 40.dp, bottom = 55.dp).padding(horizontal = 65.dp),
            text = "下一步",
            onClick = remember(request, coroutineScope, hostState, planInfo, activity, createTye) {
                {
                    // The request goes to step two only when both checks pass. It passes from 11
                    // when createUserRole is "1" and 12 otherwise.
                    when {
                        // This check runs first. A zero interval also sets frequencyMessage, so
                        // the frequency section shows the error inline as well as in the snackbar.
                        request.planIntervalMax == 0 -> {
                            frequencyMessage = "有必填内容未设置"
                            coroutineScope.launch {
                                hostState.showSnackbar("有必填内容未设置")
                            }
                        }
                        // This blocks when cardGreenMin is below endCardNumNeed, for example 3
                        // against 5. Equal values pass, and the request then goes on to the else
                        // branch.
                        request.cardGreenMin < request.endCardNumNeed -> {
                            coroutineScope.launch {
                                hostState.showSnackbar(planInfo["CCPF_B_T_1"].asString ?: "开锁所需绿卡数量不能超过设置绿卡总数")
                            }
                        }
                        else -> CardPlanCreateStep2Activity.start(
                            activity = activity,
                            createTye = createTye,
                            request = request,
                            from = if (request.createUserRole == "1") 11 else 12,
                        )
                    }
                }
            },
        )
    }

}
