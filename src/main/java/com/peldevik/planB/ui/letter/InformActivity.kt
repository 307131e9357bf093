/*
 * Lets the user choose one of six reasons for reporting a friend and sends that report to the
 * server. A caller opens it through start, which passes the friend id as an extra. onCreate looks
 * up six checkmark views. onClick either records a reason row's label and shows only that row's
 * checkmark, or, for the report button, sends the current user id, the friend id and the recorded
 * label. A report the server confirms returns RESULT_OK and closes the screen; any other outcome
 * shows a toast and keeps the screen open.
 */
package com.peldevik.planB.ui.letter

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.FriendInformRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InformActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "InformActivity"
        /**
         * Launching through the fragment sends the result to that fragment's onActivityResult
         * under requestCode. requireActivity throws if the fragment is not attached.
         */
        fun start(fragment: Fragment, friendId: String, requestCode: Int) {
            val intent = Intent(fragment.requireActivity(), InformActivity::class.java)
                .putExtra("friend_id", friendId)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * One checkmark per reason row. After any row click, each branch of onClick leaves exactly one
     * of the six visible. They are nullable because they are only assigned in onCreate.
     */
    private var informCheck1ImageView: ImageView? = null
    private var informCheck2ImageView: ImageView? = null
    private var informCheck3ImageView: ImageView? = null
    private var informCheck4ImageView: ImageView? = null
    private var informCheck5ImageView: ImageView? = null
    private var informCheck6ImageView: ImageView? = null

    /**
     * Starts as the first reason's label, so pressing report before tapping any row still sends
     * that reason.
     */
    private var informContent: String = "色情低俗"

    /**
     * onCreate looks up iv_check_1 to iv_check_6 by id, so this layout is expected to contain
     * them.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_inform
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lookups below run after super.onCreate. A missing id gives null, which the ?. calls
        // in onClick skip over.
        super.onCreate(savedInstanceState)
        setActivityTitle("举报理由")
        informCheck1ImageView = findViewById(R.id.iv_check_1)
        informCheck2ImageView = findViewById(R.id.iv_check_2)
        informCheck3ImageView = findViewById(R.id.iv_check_3)
        informCheck4ImageView = findViewById(R.id.iv_check_4)
        informCheck5ImageView = findViewById(R.id.iv_check_5)
        informCheck6ImageView = findViewById(R.id.iv_check_6)
    }

    override fun onClick(v: View?) {
        // A null view or an id with no branch matches nothing and does nothing.
        when (v?.id) {
            // Each reason branch stores its label and then sets all six checkmarks. For example,
            // tapping row 3 stores 未成年人有害信息 and makes iv_check_3 the only visible checkmark.
            R.id.ll_inform_1 -> {
                // 色情低俗
                informContent = "色情低俗"
                informCheck1ImageView?.visibility = View.VISIBLE
                informCheck2ImageView?.visibility = View.INVISIBLE
                informCheck3ImageView?.visibility = View.INVISIBLE
                informCheck4ImageView?.visibility = View.INVISIBLE
                informCheck5ImageView?.visibility = View.INVISIBLE
                informCheck6ImageView?.visibility = View.INVISIBLE
            }
            R.id.ll_inform_2 -> {
                // 引人不适
                informContent = "引人不适"
                informCheck1ImageView?.visibility = View.INVISIBLE
                informCheck2ImageView?.visibility = View.VISIBLE
                informCheck3ImageView?.visibility = View.INVISIBLE
                informCheck4ImageView?.visibility = View.INVISIBLE
                informCheck5ImageView?.visibility = View.INVISIBLE
                informCheck6ImageView?.visibility = View.INVISIBLE
            }
            R.id.ll_inform_3 -> {
                // 未成年人有害信息
                informContent = "未成年人有害信息"
                informCheck1ImageView?.visibility = View.INVISIBLE
                informCheck2ImageView?.visibility = View.INVISIBLE
                informCheck3ImageView?.visibility = View.VISIBLE
                informCheck4ImageView?.visibility = View.INVISIBLE
                informCheck5ImageView?.visibility = View.INVISIBLE
                informCheck6ImageView?.visibility = View.INVISIBLE
            }
            R.id.ll_inform_4 -> {
                // 广告、营销
                informContent = "广告、营销"
                informCheck1ImageView?.visibility = View.INVISIBLE
                informCheck2ImageView?.visibility = View.INVISIBLE
                informCheck3ImageView?.visibility = View.INVISIBLE
                informCheck4ImageView?.visibility = View.VISIBLE
                informCheck5ImageView?.visibility = View.INVISIBLE
                informCheck6ImageView?.visibility = View.INVISIBLE
            }
            R.id.ll_inform_5 -> {
                // 暴力违法
                informContent = "暴力违法"
                informCheck1ImageView?.visibility = View.INVISIBLE
                informCheck2ImageView?.visibility = View.INVISIBLE
                informCheck3ImageView?.visibility = View.INVISIBLE
                informCheck4ImageView?.visibility = View.INVISIBLE
                informCheck5ImageView?.visibility = View.VISIBLE
                informCheck6ImageView?.visibility = View.INVISIBLE
            }
            R.id.ll_inform_6 -> {
                // 其它
                informContent = "其它"
                informCheck1ImageView?.visibility = View.INVISIBLE
                informCheck2ImageView?.visibility = View.INVISIBLE
                informCheck3ImageView?.visibility = View.INVISIBLE
                informCheck4ImageView?.visibility = View.INVISIBLE
                informCheck5ImageView?.visibility = View.INVISIBLE
                informCheck6ImageView?.visibility = View.VISIBLE
            }
            R.id.tv_report -> {
                // 举报
                val dialog = ProgressDialog.show(this, "", "请求中", true)
                // A new service instance is created on each report tap.
                val service = RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
                // The body holds the logged-in user's id, the friend id passed by start, and
                // whichever label the last row click stored.
                service.informFriend(
                    FriendInformRequest(UserManager.user?.userId ?: "", intent.getStringExtra("friend_id") ?: "", informContent))
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(
                            call: Call<BaseResponse>,
                            response: Response<BaseResponse>
                        ) {
                            dialog.dismiss()
                            // isSuccessful only means an HTTP 2xx reply. Whether the report was
                            // accepted is decided by the status field checked below.
                            if (response.isSuccessful) {
                                response.body()!!.let {
                                    // Only this status counts as accepted. The caller then
                                    // receives RESULT_OK through onActivityResult.
                                    if (it.status == HTTP_SUCCESS_CODE) {
                                        Toast.makeText(this@InformActivity, "举报成功", Toast.LENGTH_LONG).show()
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    } else {
                                        // A rejection shows the server's message with its status
                                        // and leaves the screen open, so the user can pick a
                                        // reason and try again.
                                        Toast.makeText(this@InformActivity, "${it.message} (code ${it.status})", Toast.LENGTH_LONG).show()
                                    }
                                }
                            } else {
                                Log.e(TAG, "onResponse failure ${response.code()}")
                                Toast.makeText(this@InformActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                            }
                        }

                        // Reached when no HTTP response is obtained, such as a network error or a
                        // body that cannot be converted.
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Log.e(TAG, "onFailure", t)
                            dialog.dismiss()
                            Toast.makeText(this@InformActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                        }
                    })
            }
        }
    }

}
