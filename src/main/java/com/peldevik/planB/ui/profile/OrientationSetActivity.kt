package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.ui.common.MyApplicationTheme

class OrientationSetActivity : ComponentActivity() {

    companion object {
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, OrientationSetActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here and passed in as a plain value. It is null when there is no user or no
        // orientation is set.
        val orientation = UserManager.user?.sexOrientation
        setContent {
            MyApplicationTheme(false, false) {
                OrientationSetActivityContent(orientation)
            }
        }
    }
}
