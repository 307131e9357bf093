/*
 * Redeems a gift code the user types. onClick trims the input, rejects an empty code, and posts
 * the code with the signed-in user's id. A loading dialog stays up until either callback fires. On
 * success, a toast is shown and the screen closes; otherwise the server message or the HTTP code
 * is shown.
 */
package com.peldevik.planB.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Redeems a gift code for the signed-in user.
 */
class GiftCodeActivity : AbsBaseActivity(), View.OnClickListener {

    private var codeEditText: EditText? = null

    override fun getLayoutId() = R.layout.activity_gift_code

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("兑换码")
        codeEditText = findViewById(R.id.et_gift_code)
    }

    override fun onClick(v: View?) {
        // Only the OK button triggers a request.
        if (v?.id != R.id.tv_ok) return
        // Surrounding spaces are removed, so input made only of spaces counts as empty and never
        // reaches the server.
        val code = codeEditText?.text?.toString()?.trim() ?: ""
        if (code.isEmpty()) {
            showTips("请输入兑换码")
            return
        }
        // Both callbacks hide this dialog before they handle the result.
        val dialog = showLoading()
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            .pickGiftCode(GiftCodePickRequest(UserManager.user?.userId ?: "", code))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    hideLoading(dialog)
                    val r = response.body()
                    // response.body() is null on an HTTP error status, so the fallback text with
                    // the HTTP code is shown.
                    if (r?.status == HTTP_SUCCESS_CODE) {
                        Toast.makeText(this@GiftCodeActivity, "兑换成功", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        showTips(r?.message ?: "服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    hideLoading(dialog)
                    showTips(httpErrorToDesc(t))
                }
            })
    }

    /**
     * This is the request body for pickGiftCode: the user id and the trimmed code.
     */
    data class GiftCodePickRequest(val userId: String, val giftCode: String)
}
