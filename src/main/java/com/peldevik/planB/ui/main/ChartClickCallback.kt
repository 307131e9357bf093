/*
 * Handles a Retrofit chart request through callbacks, closing the given progress dialog first on
 * both paths. ChartActivity opens for the conversation only when the HTTP call succeeds and the
 * body's status equals HTTP_SUCCESS_CODE. Any other outcome ends in a toast or the fragment's
 * error display.
 */
package com.peldevik.planB.ui.main

import android.app.ProgressDialog
import android.util.Log
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChartClickCallback(
    private val progressDialog: ProgressDialog,
    private val fragment: AbsPlanFragment,
    private val conversationId: String,
    private val conversationName: String
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        progressDialog.dismiss()
        if (response.isSuccessful) {
            // A successful response is assumed to carry a body; the !! throws if it is null.
            val baseResponse = response.body()!!
            if (baseResponse.status == HTTP_SUCCESS_CODE) {
                ChartActivity.start(fragment, conversationId, conversationName)
            } else {
                // For example, status 500 with message "busy" shows "busy (code 500)".
                fragment.showLongToast("${baseResponse.message} (code ${baseResponse.status})")
            }
        } else {
            Log.e("AbsPlanFragment", "onResponse failure ${response.code()}")
            fragment.showLongToast("服务器错误 HTTP code ${response.code()}")
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Log.e("AbsPlanFragment", "onFailure", t)
        progressDialog.dismiss()
        fragment.showError(t)
    }
}
