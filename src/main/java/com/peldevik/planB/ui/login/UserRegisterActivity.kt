/*
 * Registration screen built on the shared register/login base. It sends the phone, password, SMS
 * code and optional invite code to the register endpoint. A successful reply stores the token and
 * user in UserManager and tags crash reports with a masked phone and the user id. It then goes
 * through LoginRegisterActivity.startToMain to reach MainActivity, and any failure shows a tip
 * instead.
 */
package com.peldevik.planB.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.CommonResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LoginRequest
import com.peldevik.planB.web.http.LoginResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.launch

class UserRegisterActivity : AbsRegisterLoginActivity() {
    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, UserRegisterActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun smsType() = "1"

    private var codeEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("注册")
        codeEditText = findViewById<EditText>(R.id.et_invite_code)
        // Runs after every edit, so the verification button is enabled only while the account
        // field has non-blank text and is disabled again when it is cleared.
        accountEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                verificationButton?.isEnabled = !s.isNullOrBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    /**
     * Launched in lifecycleScope, so the request is cancelled if the activity is destroyed. The
     * finally block hides the loading indicator whether the call succeeds, returns an error code
     * or throws.
     */
    private fun register() {
        lifecycleScope.launch {
            val loading = showLoading()
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                // A blank invite code is sent as null rather than as an empty string.
                val resp: CommonResponse<LoginResponse> = service.doRegister(
                    LoginRequest(
                        phone = accountEditText?.text.toString(),
                        password = passwordEditText?.text.toString(),
                        smsCode = verificationEditText?.text.toString(),
                        inviteCode = codeEditText?.text?.ifBlank { null }?.toString()
                    )
                )
                // Any other code shows the server's msg. A success reply with no data still
                // proceeds, leaving an empty token and a null user.
                if (resp.code == HTTP_SUCCESS_CODE) {
                    UserManager.token = resp.data?.token ?: ""
                    UserManager.user = resp.data?.userInfo
                    var mobile = UserManager.user?.phone ?: ""
                    val context = applicationContext
                    // mask the middle digits before reporting the phone number
                    if (mobile.length > 7) {
                        // For example, 13812345678 becomes 138****5678, while a number of seven or
                        // fewer characters is reported as it is.
                        mobile = "${mobile.substring(0, 3)}****${mobile.substring(7)}"
                    }
                    CrashReport.putUserData(context, "m", mobile)
                    CrashReport.setUserId(UserManager.user?.userId)
                    LoginRegisterActivity.startToMain(this@UserRegisterActivity)
                } else {
                    showTips(resp.msg)
                }
            } catch (e: Exception) {
                // Any exception thrown by the request is turned into a readable message by
                // httpErrorToDesc.
                showTips(httpErrorToDesc(e))
            } finally {
                hideLoading(loading)
            }
        }
    }

    override fun onClick(v: View?) {
        // The base class handles its own buttons first. In this layout btn_login is the submit
        // button, so it triggers register().
        super.onClick(v)
        when (v?.id) {
            R.id.btn_login -> {
                register()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_user_register
}
