package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.user.UserManager

class VipIconSetActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The logo is read once, at creation; with no user or no logo, null is passed to the
        // content, and later changes are not picked up.
        val icon = UserManager.user?.vipLogo

        setContent {
            MyApplicationTheme(false, false) {
                VipIconSetActivityContent(icon)
            }
        }
    }

    companion object {
        /**
         * Started for a result, so the caller gets the outcome in onActivityResult under
         * requestCode.
         */
        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, VipIconSetActivity::class.java), requestCode)
        }
    }
}
