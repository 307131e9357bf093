/*
 * Shows the login help layout under an empty title and adds no behaviour of its own.
 */
package com.peldevik.planB.ui.login

import android.os.Bundle

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class LoginHelperActivity : AbsBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("")
    }

    override fun getLayoutId() = R.layout.activity_login_helper

}
