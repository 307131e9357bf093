/*
 * Base screen for register and login flows, which share an area-code picker, account, verification
 * and password fields, and a button that requests an SMS code. Subclasses provide a layout with
 * the expected view ids and choose the SMS type through smsType. A tap on the area code opens the
 * picker, and an OK result updates the label and codeSelected. A tap on the verification button
 * sends the request in lifecycleScope, and on success a 60-second countdown keeps that button
 * disabled; onDestroy cancels the countdown.
 */
package com.peldevik.planB.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.VerificationRequest
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

abstract class AbsRegisterLoginActivity : AbsBaseActivity(), View.OnClickListener {
    protected var codeTextView: TextView? = null
    protected var accountEditText: EditText? = null
    protected var verificationEditText: EditText? = null
    protected var passwordEditText: EditText? = null
    protected var verificationButton: TextView? = null
    protected var loginButton: Button? = null
    /**
     * Holds the last area code returned by the picker; it is null until one is chosen, or when the
     * reply lacks one.
     */
    protected var codeSelected: AreaCodeSelectActivity.AreaCode? = null
    /**
     * At most one countdown exists: it is replaced on each successful request and set back to null
     * when it finishes.
     */
    var timer: CountDownTimer? = null

    /**
     * Sent as the type field of the verification request, so each subclass asks for its own kind
     * of SMS.
     */
    protected abstract fun smsType(): String

    /**
     * Sixty seconds in milliseconds, the wait before another code can be requested.
     */
    private val count_down_time = 60 * 1000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        codeTextView = findViewById(R.id.tv_area_code)
        accountEditText = findViewById(R.id.et_account)
        verificationEditText = findViewById(R.id.et_verification)
        passwordEditText = findViewById(R.id.et_password)
        verificationButton = findViewById(R.id.btn_verification)
        loginButton = findViewById(R.id.btn_login)
        accountEditText?.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code is accepted here; a cancelled pick leaves the shown code unchanged.
        if (resultCode == RESULT_OK) {
            val areaCode = data?.getParcelableExtra<AreaCodeSelectActivity.AreaCode>("area_code")
            codeSelected = areaCode
            // If the reply has no area code, the label falls back to "+86" while codeSelected
            // becomes null.
            codeTextView?.text = (areaCode?.code ?: "+86")
        }
    }

    private fun requestVerification() {
        lifecycleScope.launch {
            // The loading dialog is hidden in finally, so it closes on success, on a server error
            // and on an exception alike.
            val dlg = showLoading()
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val account = accountEditText?.text.toString()
                // Drops the label's first character, the plus sign, so "+86" is sent as "86".
                val codeNum = codeTextView?.text.toString().substring(1)
                val type = smsType()
                val vResp = service.queryVerification(VerificationRequest(account, codeNum, type))
                if (vResp.code == HTTP_SUCCESS_CODE) {

                    // Cancelling any running timer first keeps two countdowns from updating the
                    // button at once.
                    timer?.cancel()

                    timer = object : CountDownTimer(count_down_time, 1000L) {
                        override fun onTick(millisUntilFinished: Long) {
                            verificationButton?.isEnabled = false
                            // Shows whole seconds left, zero-padded: with 59500 ms remaining the
                            // label shows 59.
                            verificationButton?.text = String.format("%02d秒重试", millisUntilFinished / 1000)
                        }

                        // Re-enables the button and restores its label once the countdown ends.
                        override fun onFinish() {
                            verificationButton?.isEnabled = true
                            verificationButton?.isEnabled = true
                            verificationButton?.text = "点击获取"
                            timer = null
                        }

                    }

                    timer?.start()

                } else {
                    showTips(vResp.msg)
                }
            } catch (ex: Exception) {
                // Network and parsing exceptions are turned into a readable message by
                // httpErrorToDesc.
                showTips(httpErrorToDesc(ex))
            } finally {
                hideLoading(dlg)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Request code 100 is not checked in onActivityResult, which reacts to any OK result.
            R.id.tv_area_code -> startActivityForResult(Intent(this, AreaCodeSelectActivity::class.java), 100)
            R.id.btn_verification -> requestVerification()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its ticks no longer update the button after the activity is
        // destroyed.
        timer?.cancel()
    }
}
