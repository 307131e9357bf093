package com.peldevik.planB.plan

import android.app.Activity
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
import com.peldevik.planB.ui.plan.card.CardCreateRequest

class CardPlanCreateStep2Activity : ComponentActivity() {

    companion object {
        /**
         * These extra keys must match the ones read back in onCreate.
         */
        fun start(activity: Activity, createTye: String, request: CardCreateRequest, from: Int) {
            val intent = Intent(activity, CardPlanCreateStep2Activity::class.java)
            intent.putExtra("create_type", createTye)
            intent.putExtra("card_request_step_1", request)
            intent.putExtra("extra_from", from)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!!` throws if the extra is absent, so open this screen through start(), which
        // always puts the request.
        val request = intent.getParcelableExtra<CardCreateRequest>("card_request_step_1")!!
        val admin = request.createUserRole == "2"
        // Role "2" gets all four card flags set to "1" before the request reaches the UI, whatever
        // step 1 chose.
        if (admin) {
            request.frozenPumpCard = "1"
            request.changeCard = "1"
            request.restartCard = "1"
            request.addPumpCard = "1"
        }

        val planTips = getSharedPreferences("sp_plan_tips", MODE_PRIVATE)
            .getString("plan_tips", "{}")
        // The "{}" default makes a fresh install parse to an empty JsonObject; a stored value that
        // is not a JSON object fails this cast.
        val planInfo = JsonParser().parse(planTips) as JsonObject
        // Missing extras fall back to "self" and 0.
        val createType = intent.getStringExtra("create_type") ?: "self"
        val from = intent.getIntExtra("extra_from", 0)
        setContent {
            MyApplicationTheme(false, false) {
                val snackBarHostState = remember { SnackbarHostState() }
                Scaffold(
                    modifier = Modifier,
                    topBar = {
                        PlanBar(
                            title = "创建卡牌计划",
                            navigationOnClick = { finish() }
                        )
                    },
                    snackbarHost = { SnackbarHost(hostState = snackBarHostState) },
                    containerColor = Color(0xFFF9F9F9)
                ) {
                    CardModeCreateStep2Ui(
                        this,
                        createType,
                        it,
                        request,
                        admin,
                        snackBarHostState,
                        planInfo,
                        from
                    )
                }
            }
        }
    }
}
