/*
 * Lets the user type a letter, posts it to the server and reports success back to whoever opened
 * the screen. Either start overload opens the screen for a result. onClick, for the send view,
 * reads the text field looked up in onCreate and hands it to sendLetter. sendLetter shows a
 * progress dialog and sends the current user's id with the text through Retrofit asynchronously.
 * Only a success status sets RESULT_OK and finishes; any other outcome leaves the screen open with
 * a toast, so the user can try again.
 */
package com.peldevik.planB.ui.letter

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WriteLetterActivity : AbsBaseActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "WriteLetterActivity"

        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, WriteLetterActivity::class.java), requestCode)
        }

        /**
         * This variant makes the result go to the fragment's onActivityResult rather than the host
         * activity's.
         */
        fun start(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.requireContext(), WriteLetterActivity::class.java), requestCode)
        }
    }

    /**
     * Null until onCreate looks it up, so every read goes through a safe call.
     */
    private var sendLetterContentEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("")
        sendLetterContentEditText = findViewById(R.id.et_send_letter_content)
        sendLetterContentEditText?.requestFocus()
    }

    private fun sendLetter(letter: String) {
        // An indeterminate dialog that the first step of each callback dismisses, so it is gone
        // however the request ends.
        val dialog = ProgressDialog.show(this, "", "请求中", true)
        val service = RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
        // With no logged-in user the request is still sent, with an empty user id. On Android,
        // Retrofit delivers enqueue callbacks on the main thread, so the callbacks below can show
        // toasts and finish directly.
        service.send(LetterRequest(UserManager.user?.userId?: "", letter))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    dialog.dismiss()
                    if (response.isSuccessful) {
                        val body = response.body()
                        // An HTTP 2xx is not enough: the body must also carry HTTP_SUCCESS_CODE as
                        // its status, and a null body counts as a failure.
                        if (body != null && body.status == HTTP_SUCCESS_CODE) {
                            Toast.makeText(this@WriteLetterActivity, "发送成功", Toast.LENGTH_LONG).show()
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            // With a null body, both placeholders show the text null.
                            Toast.makeText(this@WriteLetterActivity, "${body?.message} (code ${body?.status})", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Covers non-2xx replies, for example a 500, where no parsed body is read.
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        Toast.makeText(this@WriteLetterActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                    }
                }

                // Reached when no usable response arrives, such as on a network error or a body
                // that cannot be converted.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    dialog.dismiss()
                    Toast.makeText(this@WriteLetterActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_send_letter -> {
                // An empty field still sends a request, with an empty string as the letter.
                sendLetter(sendLetterContentEditText?.text?.toString() ?: "")
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_write_letter
    }
}
