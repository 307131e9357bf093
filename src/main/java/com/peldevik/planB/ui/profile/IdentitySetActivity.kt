package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.user.UserManager

class IdentitySetActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The role is read once per creation, so later changes to UserManager.user do not reach
        // the open screen.
        val role = UserManager.user?.role
        setContent {
            MyApplicationTheme(false, false) {
                IdentitySetActivityContent(role)
            }
        }
    }

    companion object {
        /**
         * The caller's onActivityResult receives requestCode when this screen closes.
         */
        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, IdentitySetActivity::class.java), requestCode
            )
        }
    }
}
