/*
 * Lets the signed-in user pick one of four gender codes and saves the choice to the server. On
 * creation it reads the cached user's gender and shows the check mark for the matching row only. A
 * tap on a row goes through onClick, which maps the row id to a code and passes it to
 * updateUserInfo. That method sends a modify request in the lifecycle scope and, on success,
 * writes the code into the cached user, reports RESULT_OK and closes the screen.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

class GenderChooseActivity : AbsBaseActivity(), View.OnClickListener {

    /**
     * These hold the four per-row check marks; they are assigned only in onCreate and stay null
     * before it.
     */
    private var genderMaleImageView: ImageView? = null
    private var genderFemaleImageView: ImageView? = null
    private var genderToMaleImageView: ImageView? = null
    private var genderToFemaleImageView: ImageView? = null

    override fun getLayoutId(): Int = R.layout.activity_gender_choose

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("设置性别")

        genderMaleImageView = findViewById(R.id.iv_gender_male)
        genderFemaleImageView = findViewById(R.id.iv_gender_female)
        genderToMaleImageView = findViewById(R.id.iv_gender_to_male)
        genderToFemaleImageView = findViewById(R.id.iv_gender_to_female)

        // Codes "1" to "4" each make exactly one check mark visible, in the order male, female,
        // to-male, to-female. No cached user, a null gender or any other value hides all four.
        when (UserManager.user?.gender) {
            "1" -> {
                genderMaleImageView?.visibility = View.VISIBLE
                genderFemaleImageView?.visibility = View.GONE
                genderToMaleImageView?.visibility = View.GONE
                genderToFemaleImageView?.visibility = View.GONE
            }

            "2" -> {
                genderMaleImageView?.visibility = View.GONE
                genderFemaleImageView?.visibility = View.VISIBLE
                genderToMaleImageView?.visibility = View.GONE
                genderToFemaleImageView?.visibility = View.GONE
            }

            "3" -> {
                genderMaleImageView?.visibility = View.GONE
                genderFemaleImageView?.visibility = View.GONE
                genderToMaleImageView?.visibility = View.VISIBLE
                genderToFemaleImageView?.visibility = View.GONE
            }

            "4" -> {
                genderMaleImageView?.visibility = View.GONE
                genderFemaleImageView?.visibility = View.GONE
                genderToMaleImageView?.visibility = View.GONE
                genderToFemaleImageView?.visibility = View.VISIBLE
            }

            else -> {
                genderMaleImageView?.visibility = View.GONE
                genderFemaleImageView?.visibility = View.GONE
                genderToMaleImageView?.visibility = View.GONE
                genderToFemaleImageView?.visibility = View.GONE
            }
        }
    }

    /**
     * The dialog is shown before the request and dismissed in finally, so it closes on success, on
     * a non-success status and on a thrown exception alike. With no cached user the request
     * carries an empty userId.
     */
    private fun updateUserInfo(gender: String) {

        lifecycleScope.launch {
            val progressDialog = ProgressDialog.show(this@GenderChooseActivity, "", "请求中", true)
            try {
                val userService = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val response = userService.modifyUserInfo(
                    UserModifyRequest(
                        userId = UserManager.user?.userId ?: "",
                        gender = gender,
                    )
                )
                if (response.status == HTTP_SUCCESS_CODE) {
                    // The result is set before finish so the caller sees RESULT_OK; the check
                    // marks are not refreshed because the screen closes.
                    setResult(Activity.RESULT_OK)
                    val user = UserManager.user
                    // The gender is written into the cached user object, and that object is
                    // assigned back to UserManager.user; if no user is cached, null is assigned
                    // back.
                    user?.gender = gender
                    UserManager.user = user
                    finish()
                } else {
                    // Shows the server's message followed by the status in parentheses, so status
                    // 500 with message "busy" reads "busy (code 500)".
                    Toast.makeText(
                        this@GenderChooseActivity,
                        "${response.message} (code ${response.status})",
                        Toast.LENGTH_LONG
                    ).show()

                }
            } catch (e: Exception) {
                // Failures thrown by the request are turned into a message by httpErrorToDesc and
                // shown instead of ending the coroutine.
                Toast.makeText(
                    this@GenderChooseActivity,
                    httpErrorToDesc(e),
                    Toast.LENGTH_LONG
                ).show()

            } finally {
                progressDialog.dismiss()
            }
        }
    }

    override fun onClick(view: View?) {
        // A null view or an id outside these four rows does nothing.
        when (view?.id) {
            R.id.ll_gender_male -> {
                // 设置为男性
                updateUserInfo("1")
            }

            R.id.ll_gender_female -> {
                // 设置为女性
                updateUserInfo("2")

            }

            R.id.ll_gender_to_male -> {
                // 设置为变性为男
                updateUserInfo("3")

            }

            R.id.ll_gender_to_female -> {
                // 设置为变性为女
                updateUserInfo("4")

            }
        }
    }

    companion object {
        /**
         * The caller's requestCode comes back with the result, and RESULT_OK is set only after a
         * successful save.
         */
        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, GenderChooseActivity::class.java), requestCode
            )
        }
    }
}
