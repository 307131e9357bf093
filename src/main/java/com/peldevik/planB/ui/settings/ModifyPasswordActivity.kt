/*
 * Lets a signed-in user change their password with an SMS code sent to the phone number bound to
 * their account. onCreate shows a masked copy of that number and hooks all three inputs to
 * checkCanSave, which enables the save control only when the inputs agree. Clicks go through
 * onClick to requestVerification, which on success starts a 60-second countdown that locks the
 * resend control, or to save, which checks the password locally before sending it with the code
 * and user id. Both network calls run in lifecycleScope behind a loading dialog, and the shared
 * timer is cancelled in onDestroy.
 */
package com.peldevik.planB.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PasswordChangeRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.VerificationRequest
import com.peldevik.planB.web.http.httpErrorToDesc
import java.util.regex.Pattern
import kotlinx.coroutines.launch

class ModifyPasswordActivity : AbsBaseActivity(), View.OnClickListener {

    companion object{
        /**
         * Passes no extras, because the screen reads the phone, phone code and user id from
         * UserManager itself.
         */
        fun start(activity: Activity){
            activity.startActivity(Intent(activity,ModifyPasswordActivity::class.java))
        }
    }

    var verificationButton: TextView? = null
    /**
     * Holds the running resend countdown. It is replaced on each successful request and set back
     * to null when it finishes.
     */
    var timer: CountDownTimer? = null
    /**
     * 60,000 ms with a 1,000 ms interval makes the button count down from about 60 to 00, one step
     * per second.
     */
    private val count_down_time = 60 * 1000L

    private var newPasswordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null
    private var verificationEditText: EditText? = null

    private var saveTextView: TextView? = null

    override fun getLayoutId() = R.layout.activity_modify_password

    /**
     * The bound phone number, or empty when no user is signed in. It is used both for the masked
     * label and for the verification request.
     */
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("修改密码")
        phone = UserManager.user?.phone ?: ""
        val phoneView = findViewById<TextView>(R.id.tv_phone)
        // Mask the middle digits of the bound phone number
        val ph = if (phone.length > 4) {
            val head = phone.substring(0, 3)
            // For an 11-digit number, min(9, 9) keeps the last two digits, so 12345678901 becomes
            // 123******01. For a 5-digit number, min(9, 3) also keeps the last two.
            val tail = phone.substring(minOf(9, phone.length - 2))
            "$head******$tail"
        } else {
            "***" + phone.takeLast(1)
        }
        phoneView.text = "向绑定手机号${ph}发送短信验证码"


        // Each field re-runs checkCanSave after every edit, so the save control's enabled state
        // follows the current inputs.
        newPasswordEditText = findViewById(R.id.et_new_password)
        newPasswordEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = checkCanSave()

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })
        confirmPasswordEditText = findViewById(R.id.et_confirm_password)
        confirmPasswordEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = checkCanSave()

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })

        verificationEditText = findViewById(R.id.et_verification)
        verificationEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = checkCanSave()

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })
        verificationButton = findViewById(R.id.tv_verification)
        saveTextView = findViewById(R.id.btn_save)
    }

    private fun checkCanSave() {
        // Returns early until saveTextView has been looked up, which happens last in onCreate.
        if (null == saveTextView) return

        val newPassword: CharSequence? = newPasswordEditText?.text
        val verification: CharSequence? = verificationEditText?.text

        // The confirm field needs no blank check of its own because it must equal the non-blank
        // new password. For example, new "abc123" with confirm "abc12" leaves save disabled.
        saveTextView?.isEnabled =
            newPassword.isNullOrBlank() == false
                    && verification.isNullOrBlank() == false
                    && newPasswordEditText?.text.toString() == confirmPasswordEditText?.text.toString()
    }

    private fun requestVerification() {
        lifecycleScope.launch {
            val dialog = showLoading()
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val response =
                    service.queryVerification(VerificationRequest(phone, UserManager.user?.phoneCode ?: "", "4"))
                if (response.code == HTTP_SUCCESS_CODE) {
                    // Cancelling first stops two countdowns from writing to the button if another
                    // request succeeds while one is still running.
                    timer?.cancel()
                    timer = object : CountDownTimer(count_down_time, 1000L) {
                        override fun onTick(millisUntilFinished: Long) {
                            verificationButton?.isEnabled = false
                            // Disabling on every tick keeps the button locked for the whole
                            // countdown. With 5,200 ms left, %02d shows "05秒重试".
                            verificationButton?.text = String.format("%02d" + "秒重试", millisUntilFinished / 1000)
                        }

                        override fun onFinish() {
                            verificationButton?.isEnabled = true
                            verificationButton?.isEnabled = true
                            verificationButton?.text = "发送验证码"
                            // Clearing the reference marks that no countdown is running.
                            timer = null
                        }
                    }
                    timer?.start()
                } else {
                    // A server-side failure shows the server's message and starts no countdown, so
                    // the user can ask again at once.
                    showTips(response.msg)
                }
            } catch (e: Exception) {
                showTips(httpErrorToDesc(e))
            } finally {
                // The finally block runs after success, error response or exception, so the
                // loading dialog is dismissed in every case.
                hideLoading(dialog)
            }
        }
    }

    private fun save() {
        val password = newPasswordEditText?.text.toString()
        // The anchored pattern accepts ASCII letters and digits only, so any symbol, space or
        // non-Latin character makes the whole string fail.
        val p = Pattern.compile("^[A-Za-z0-9]+\$")
        val m = p.matcher(password)

        // These checks run before any network call. For example, "abc12" fails on length and
        // "abc12!" fails on the pattern.
        if (password.length < 6 || m.matches() == false) {
            Toast.makeText(this, "密码只能包含6-16位的英文字母、数字组合，不支持符号", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            val dialog = showLoading()
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val response =
                    service.changePassword(
                        PasswordChangeRequest(
                            password,
                            verificationEditText?.text.toString(),
                            UserManager.user?.userId ?: ""
                        )
                    )
                if (response.code == HTTP_SUCCESS_CODE) {
                    Toast.makeText(this@ModifyPasswordActivity, "修改成功", Toast.LENGTH_SHORT).show()
                    // The screen closes only on success; a failure leaves the inputs in place for
                    // another try.
                    finish()
                } else {
                    showTips(response.msg)
                }
            } catch (e: Exception) {
                showTips(httpErrorToDesc(e))
            } finally {
                hideLoading(dialog)
            }
        }
    }

    override fun onClick(v: View?) {
        // Routes clicks by view id; any other view is ignored.
        when (v?.id) {
            R.id.tv_verification -> requestVerification()
            R.id.btn_save -> save()
            else -> Unit
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending ticks so the countdown cannot touch the views of a destroyed activity.
        timer?.cancel()
    }
}
