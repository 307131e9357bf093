/*
 * Phone login screen that switches between SMS-code and password modes and submits either one
 * through the user service. The shared flag usePasswordLogin drives both paths. changeLoginType
 * reads it to show one input panel and relabel the toggle, and login reads it to choose the
 * loginType sent. After a successful response, the token and user are stored in UserManager, crash
 * reports are tagged with a masked phone number and the user id, and the app moves to the main
 * screen.
 */
package com.peldevik.planB.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.peldevik.planB.R
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LoginRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import com.tencent.bugly.crashreport.CrashReport

import kotlinx.coroutines.launch

class LoginPhoneActivity : AbsRegisterLoginActivity(), View.OnClickListener {

    private var loginTypeTextView: TextView? = null
    private var passwordView: View? = null
    private var verificationView: View? = null
    /**
     * False means SMS mode, so the screen opens with the verification panel shown.
     */
    private var usePasswordLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("登录")
        loginTypeTextView = findViewById(R.id.tv_login_type)
        passwordView = findViewById(R.id.view_password)
        verificationView = findViewById(R.id.view_verification)
        passwordEditText?.hint = "请输入密码"
        changeLoginType()

        accountEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The verification button is enabled only while the account text has a
                // non-whitespace character.
                verificationButton?.isEnabled = !editable.isNullOrBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun changeLoginType() {
        if (usePasswordLogin) {
            passwordView?.visibility = View.VISIBLE
            verificationView?.visibility = View.GONE
            loginTypeTextView?.text = "短信登录"
        } else {
            passwordView?.visibility = View.GONE
            verificationView?.visibility = View.VISIBLE
            loginTypeTextView?.text = "密码登录"
        }
        // Focus returns to the account field after each panel switch.
        accountEditText?.requestFocus()
    }

    override fun smsType(): String {
        return "2"
    }

    private fun login() {
        // Runs in lifecycleScope, tied to the activity's lifecycle; the finally block hides the
        // loading view after success, an error code, or an exception.
        lifecycleScope.launch {
            val loading = showLoading()
            try {
                val userService = RetrofitManager.createService(
                    RetrofitManager.URL,
                    UserService::class.java
                )
                // All three input values are sent whichever mode is active; only loginType differs
                // between modes.
                val response = userService.doLogin(
                    LoginRequest(
                        phone = accountEditText?.text.toString(),
                        password = passwordEditText?.text.toString(),
                        smsCode = verificationEditText?.text.toString(),
                        loginType = if (usePasswordLogin) "2" else "1" // 1 手机号短信验证码登录，2手机号密码登录
                    )
                )
                if (response.code == HTTP_SUCCESS_CODE) {
                    val responseData = response.data
                    // Missing response data leaves the token as "" and the user null.
                    UserManager.token = responseData?.token ?: ""
                    UserManager.user = responseData?.userInfo
                    var mobile = UserManager.user?.phone ?:""
                    // Digits 4 to 7 are hidden, e.g. "12345678901" becomes "123****8901"; a number
                    // of 7 characters or fewer is kept as is.
                    if (mobile.length > 7) {
                        mobile = mobile.substring(0, 3) + "****" + mobile.substring(7)
                    }
                    CrashReport.putUserData(applicationContext, "m", mobile)
                    CrashReport.setUserId(UserManager.user?.userId)
                    LoginRegisterActivity.startToMain(this@LoginPhoneActivity)
                } else {
                    showTips(response.msg)
                }
            } catch (e: Exception) {
                // Any thrown exception is turned into display text by httpErrorToDesc.
                showTips(httpErrorToDesc(e))
            } finally {
                hideLoading(loading)
            }
        }
    }

    override fun onClick(v: View?) {
        // The base class handles its own clicks first; this method then handles the mode toggle
        // and the login button.
        super.onClick(v)
        when (v?.id) {
            R.id.tv_login_type -> {
                // Flip the mode before refreshing the views, since changeLoginType reads the flag.
                usePasswordLogin = !usePasswordLogin
                changeLoginType()
            }
            R.id.btn_login -> {
                login()
            }
        }
    }

    companion object {
        /**
         * Starts the screen with no extras or flags.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginPhoneActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId() = R.layout.activity_login_phone

}
