package com.peldevik.planB.ui.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.user.UserManager

class MyApplyRandomPlanActivity: ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = UserManager.user
        // With no signed-in user the screen still opens, and the content receives an empty userId.
        val userId = user?.userId ?: ""

        setContent {
            MyApplyRandomPlanContent(userId = userId)
        }
    }

    companion object {
        /**
         * Launches this screen from any Activity; it takes no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MyApplyRandomPlanActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
