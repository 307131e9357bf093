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

class CardPlanCreateActivity : ComponentActivity() {
    companion object {
        private const val TAG = "TimePlanCreateActivity"
        /**
         * The extra keys written here must match the ones read in onCreate. bleLock may be null
         * and reaches bltAddress as null.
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
        val createType = intent.getStringExtra("create_type") ?: "self"
        // A missing lock_type uses typeLockPicture; codeType holds the number as a decimal string.
        val lockType = intent.getIntExtra("lock_type", PlanConstant.typeLockPicture)
        val req = CardCreateRequest()
        req.createUserRole = intent.getStringExtra("lock_use")?: "1"
        req.codeType = lockType.toString()
        // With no user, createUser is empty and invited is 0.
        req.createUser = UserManager.user?.userId ?: ""
        req.bltAddress = bleLock
        req.propFlag = "1"
        req.propNum = 1
        // safeLock is "0" only for "self", which includes a missing create_type extra; every other
        // value gives "1".
        req.safeLock = if (createType == "self") "0" else "1"
        val sp = getSharedPreferences("sp_plan_tips", MODE_PRIVATE)
        val planTips = sp.getString("plan_tips", "{}")
        // The stored value must parse to a JSON object or the cast throws. A missing key falls
        // back to "{}", giving an empty object.
        val planInfo = JsonParser().parse(planTips) as JsonObject
        val invited = UserManager.user?.inviteNum ?: 0
        setContent {
            MyApplicationTheme(false, false) {
                val snackbarHostState = remember { SnackbarHostState() }
                Scaffold(
                    modifier = Modifier,
                    topBar = {
                        PlanBar(title = "创建卡牌计划", onBackClick = ::finish)
                    },
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    containerColor = Color(0xFFF9F9F9)
                ) {
                    CardModeCreateUi(
                        context = this@CardPlanCreateActivity,
                        createType = createType,
                        invited = invited,
                        req = req,
                        paddingValues = it,
                        scaffoldState = snackbarHostState,
                        planTips = planInfo
                    )
                }
            }
        }
    }
}
