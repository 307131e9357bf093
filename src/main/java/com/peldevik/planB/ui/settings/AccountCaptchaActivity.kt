/*
 * Collects an SMS code for a phone number and returns it to the activity that launched it. Tapping
 * tv_captcha_get calls UserService.verification. On a success status, that button is disabled and
 * a one-second countdown runs through mHandler, with run as each tick. Any typed text enables
 * tv_ok, which returns the number and the typed code as RESULT_OK extras and finishes. onDestroy
 * clears pending ticks.
 */
package com.peldevik.planB.ui.settings

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.VerificationRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountCaptchaActivity : AbsBaseActivity(), View.OnClickListener, Runnable {

    companion object {
        private const val TAG = "AccountCaptchaActivity"

        /**
         * Uses AccountDeleteActivity's extra keys, so the caller reads the result with those same
         * keys. requestCode comes back unchanged in the caller's onActivityResult.
         */
        fun start(activity: Activity, areaCode: String, phoneNumber: String, requestCode:Int){
            val intent = Intent(activity, AccountCaptchaActivity::class.java)
            intent.putExtra(AccountDeleteActivity.EXTRA_PHONE_AREA_CODE, areaCode)
            intent.putExtra(AccountDeleteActivity.EXTRA_PHONE_NUMBER, phoneNumber)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var phoneNumber: String = ""

    private var accountTextView: TextView? = null
    private var captchaEditText: EditText? = null
    private var captchaGetTextView: TextView? = null

    /**
     * Countdown ticks are posted here with this activity as the Runnable. onDestroy removes all of
     * them.
     */
    var mHandler = Handler()
    /**
     * Seconds left before another code may be requested. run counts this down and sets it back to
     * 60 when it reaches 0.
     */
    var reVerificationCount = 60


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        phoneNumber = intent.getStringExtra(AccountDeleteActivity.EXTRA_PHONE_NUMBER) ?: ""
        setActivityTitle("")

        accountTextView = findViewById(R.id.tv_account)
        // Masks the number. If it is longer than four characters, the label shows seven asterisks
        // and the last four, so 13812345678 gives *******5678. Otherwise it shows three asterisks
        // and the last character, so 123 gives *** followed by 3, and an empty number gives ***.
        accountTextView?.text = if (phoneNumber.length > 4) {
            "*******${phoneNumber.substring(phoneNumber.length - 4)}"
        } else {
            "***${phoneNumber.takeLast(1)}"
        }

        captchaEditText = findViewById(R.id.et_captcha)

        val okTextView = findViewById<TextView>(R.id.tv_ok)

        captchaEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // tv_ok is enabled exactly while the field holds at least one character.
            override fun afterTextChanged(text: Editable?) {
                val str = text?.toString() ?: ""
                okTextView.isEnabled = str.isNotEmpty()
            }
        })
        captchaGetTextView = findViewById(R.id.tv_captcha_get)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_captcha_get -> {
                val retrofit = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val dialog = ProgressDialog.show(this, "", "请求中", true)
                val phoneCode = intent.getStringExtra(AccountDeleteActivity.EXTRA_PHONE_AREA_CODE) ?: ""
                // The area code is read from the launching intent on each tap and becomes an empty
                // string when absent. The progress dialog is dismissed on every outcome.
                retrofit.verification(VerificationRequest(phoneNumber, phoneCode, "3")).enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        dialog.dismiss()
                        Toast.makeText(this@AccountCaptchaActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        dialog.dismiss()
                        if (response.isSuccessful) {
                            val r = response.body()!!
                            // Only a success status starts the countdown. The label first shows
                            // 60, and the first tick runs one second later. Other statuses and
                            // HTTP errors just show a toast.
                            if (r.status == HTTP_SUCCESS_CODE) {
                                // Start the resend countdown
                                captchaGetTextView?.isEnabled = false
                                captchaGetTextView?.text = "重新获取（${reVerificationCount}）"
                                mHandler.postDelayed(this@AccountCaptchaActivity, 1000)
                            } else {
                                Toast.makeText(this@AccountCaptchaActivity, "${r.message} (code ${r.status})", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            Toast.makeText(this@AccountCaptchaActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
            // The code is not checked here. The caller receives whatever was typed, together with
            // the number read in onCreate.
            R.id.tv_ok -> {
                val intent = Intent()
                intent.putExtra(AccountDeleteActivity.EXTRA_PHONE_NUMBER, phoneNumber)
                intent.putExtra("sms_code", captchaEditText?.text?.toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Each tick lowers the count before testing it. Starting from 60, later ticks show 59, 58 and
     * so on down to 1. The tick that reaches 0 restores 60 and re-enables the button, about sixty
     * seconds after the request succeeded.
     */
    override fun run() {
        if (--reVerificationCount <= 0) {
            reVerificationCount = 60
            captchaGetTextView?.text = "重新获取"
            captchaGetTextView?.isEnabled = true
        } else {
            captchaGetTextView?.text = "重新获取（${reVerificationCount}）"
            mHandler.postDelayed(this, 1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null drops every pending countdown tick, so run never touches views of a
        // destroyed activity. Afterwards the keyboard is hidden if the input method is active.
        mHandler.removeCallbacksAndMessages(null)
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_captcha
    }
}
