package com.peldevik.planB.ui.main.apply

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.fragment.app.Fragment

class ApplyActivity : ComponentActivity() {

    companion object {
        /**
         * The fragment must be attached, because requireContext() throws otherwise. The extra keys
         * must match those read in onCreate.
         */
        fun start(fragment: Fragment, planCode: String, planId: String) {
            val intent = Intent(fragment.requireContext(), ApplyActivity::class.java)
            intent.putExtra("extra_plan_code", planCode)
            intent.putExtra("extra_plan_id", planId)
            fragment.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so ApplyContent never receives null.
        val planCode = intent.getStringExtra("extra_plan_code") ?: ""
        val planId = intent.getStringExtra("extra_plan_id") ?: ""
        setContent {
            ApplyContent(planCode, planId)
        }
    }
}
