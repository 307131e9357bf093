package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class UserInfoSetActivity : AppCompatActivity() {

    companion object {
        const val TAG = "NameActivity"

        fun start(activity: Activity, requestCode: Int = 2018) {
            val intent = Intent(activity, UserInfoSetActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // replace, unlike add, swaps out a fragment restored after recreation instead of stacking
        // a second one on top.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, UserInfoSetFragment()).commit()
    }

    override fun onBackPressed() {
        // Back press is ignored on this screen
    }
}
