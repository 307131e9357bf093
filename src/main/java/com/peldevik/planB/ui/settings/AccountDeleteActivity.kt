/*
 * Leads to AccountDeleteDialog in two steps. Tapping tv_ok fetches the current user's info through
 * UserService.info. On a success status, it launches AccountCaptchaActivity with the returned area
 * code and phone, using request code 2018. When that activity returns RESULT_OK, onActivityResult
 * passes the phone number and the sms_code extra to AccountDeleteDialog.show. The companion's
 * extra keys are the ones AccountCaptchaActivity uses for its launch and result intents.
 */
package com.peldevik.planB.ui.settings

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserIdRequest
import com.peldevik.planB.web.http.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountDeleteActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "AccountDeleteActivity"

        /**
         * These keys are shared with AccountCaptchaActivity, so changing a value here changes both
         * the launch intent and the result intent.
         */
        const val EXTRA_PHONE_AREA_CODE = "phone_area_code"
        const val EXTRA_PHONE_NUMBER = "phone_number"
        const val EXTRA_INVITE_CODE = "invite_code"

        fun start(activity: Activity){
            activity.startActivity(Intent(activity, AccountDeleteActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("申请注销账号")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2018 must match the request code passed to AccountCaptchaActivity.start below. Cancelled
        // or other results are ignored. Missing extras become empty strings before reaching the
        // dialog.
        if(requestCode == 2018 && resultCode == Activity.RESULT_OK){
            val phoneNumber = data?.getStringExtra(EXTRA_PHONE_NUMBER) ?: ""
            val smsCode = data?.getStringExtra("sms_code") ?: ""
            AccountDeleteDialog.show(supportFragmentManager, phoneNumber, smsCode)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_ok -> {
                val dialog = ProgressDialog.show(this, "", "请求中", true)
                val user = UserManager.user
                val retrofit = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                // userId is null when UserManager has no user, and the request is still sent with
                // it. The phone and area code used next come from this response, not from local
                // state.
                retrofit.info(UserIdRequest(user?.userId)).enqueue(object : Callback<SplashActivity.UserInfoResponse> {
                    override fun onFailure(call: Call<SplashActivity.UserInfoResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        dialog.dismiss()
                        Toast.makeText(this@AccountDeleteActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                    }

                    override fun onResponse(call: Call<SplashActivity.UserInfoResponse>, response: Response<SplashActivity.UserInfoResponse>) {
                        dialog.dismiss()
                        if (response.isSuccessful) {
                            val r = response.body()
                            // A null body fails this comparison and falls into the toast branch.
                            // Missing phone fields in data become empty strings before the captcha
                            // screen starts.
                            if (r?.status == HTTP_SUCCESS_CODE) {

                                val phoneCode  = r.data?.phoneCode ?: ""
                                val phone = r.data?.phone ?: ""
                                AccountCaptchaActivity.start(this@AccountDeleteActivity, phoneCode, phone, 2018)
                            } else {
                                Toast.makeText(this@AccountDeleteActivity, "${r?.message} (code ${r?.status})", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            Toast.makeText(this@AccountDeleteActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_delete
    }
}
