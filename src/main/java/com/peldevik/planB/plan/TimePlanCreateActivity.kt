package com.peldevik.planB.plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.ui.plan.PlanConstant

//创建时间定时功能页面
class TimePlanCreateActivity : ComponentActivity() {
    companion object{
        private const val TAG: String = "TimePlanCreateActivity"
        fun start(
            context: Context,
            createTye: String,
            lockType: Int,
            lockUse: String,
            bleLock: String?
        ){
            val intent = Intent(context, TimePlanCreateActivity::class.java)
            // These extra keys must match the ones read in onCreate.
            intent.putExtra("create_type", createTye)
            intent.putExtra(
                "lock_type",
                lockType
            )
            intent.putExtra(
                "lock_use",
                lockUse
            )
            intent.putExtra(
                "ble_lock",
                bleLock
            )
            // No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity.
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取传进来的参数
        val createType = intent.getStringExtra("create_type") ?: "self"
        val lockType = intent.getIntExtra(
            "lock_type",
            PlanConstant.typeLockPicture)
        val lockUse = intent.getStringExtra("lock_use") ?: "1"
        val bleLock = intent.getStringExtra("ble_lock")
        //获取计划页面提示的内容
        val json = JsonParser().parse(getSharedPreferences("sp_plan_tips", MODE_PRIVATE).getString("plan_tips", "{}"))
        // The "{}" default covers only a missing key; a stored value that is not a JSON object
        // makes this cast throw.
        val jsonObj = json as JsonObject
        setContent {
            TimeModeCreateUi(this, createType, lockType, lockUse, bleLock, jsonObj)
        }
    }
}
