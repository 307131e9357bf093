/*
 * Shows a reason text that start passes as the reason extra, under a fixed title, in the layout
 * given to the base class through getLayoutId.
 */
package com.peldevik.planB.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class AccountDeleteErrorActivity : AbsBaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_account_error
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("注销账号")
        // A missing extra leaves the text view empty.
        findViewById<TextView>(R.id.tv_reason).text = intent.getStringExtra("reason")
    }

    companion object {
        fun start(activity: Activity, reason: String) {
            val intent = Intent(activity, AccountDeleteErrorActivity::class.java)
            intent.putExtra("reason", reason)
            activity.startActivity(intent)
        }
    }
}
