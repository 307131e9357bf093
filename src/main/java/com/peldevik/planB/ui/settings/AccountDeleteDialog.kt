/*
 * Asks the user to confirm account deletion. On agreement, it sends the phone number and SMS code
 * stored in the fragment arguments to the user service's delete call. The companion show puts both
 * values into the arguments before showing the dialog; onCreateDialog routes both buttons to
 * onClick, and onStart widens the window. The request runs asynchronously behind a progress
 * dialog. A body status equal to HTTP_SUCCESS_CODE goes to the login screen, and any other status
 * opens the error screen with the server message. A request failure or a non-2xx response only
 * logs and shows a toast.
 */
package com.peldevik.planB.ui.settings

import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.user.User
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountDeleteDialog : DialogFragment(), View.OnClickListener {
    companion object {
        private const val TAG = "AccountDeleteDialog"
        /**
         * The argument keys written here must match the ones onClick reads, and the returned
         * instance is already being shown under the tag d_account_delete.
         */
        fun show(
            fragmentManager: FragmentManager,
            phoneNumber: String,
            smsCode: String,
        ): AccountDeleteDialog {
            val dialog = AccountDeleteDialog()
            val args = Bundle()
            args.putString("phone_number", phoneNumber)
            args.putString("sms_code", smsCode)
            dialog.arguments = args
            dialog.show(fragmentManager, "d_account_delete")
            return dialog
        }
    }

    override fun onStart() {
        super.onStart()
        // Stretch the dialog to the screen width with a transparent background
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        dialog?.window?.apply {
            // The height comes from the window's current attributes, so only the width changes,
            // with 0 as the fallback if they are missing; if the activity is gone, dm keeps its
            // default zero width.
            setLayout(
                dm.widthPixels,
                (dialog?.window?.attributes?.height) ?: 0
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an attached activity no builder can be made, so this throws
        // IllegalStateException.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val dialogView =
                inflater.inflate(R.layout.dialog_account_delete, null)
            // Both buttons share this fragment as their listener, and onClick tells them apart by
            // view id.
            dialogView.findViewById<View>(R.id.tv_disagree).setOnClickListener(this)
            dialogView.findViewById<View>(R.id.tv_agree).setOnClickListener(this)
            builder.setView(dialogView)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onClick(v: View?) {
        // A null view or any other id does nothing.
        when (v?.id) {
            R.id.tv_disagree -> dismiss()

            R.id.tv_agree -> {
                val service =
                    RetrofitManager.createService(
                        RetrofitManager.URL,
                        UserService::class.java
                    )
                // The indeterminate progress dialog is shown before the request, and each callback
                // dismisses it first.
                val dialog: ProgressDialog = ProgressDialog.show(
                    requireContext(),
                    "",
                    "请求中", true
                )
                // Missing arguments give a null phone or smsCode here rather than an error.
                val data = User(
                    phone = this.arguments?.getString("phone_number"),
                    smsCode = this.arguments?.getString("sms_code")
                )
                service.delete(data).enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        dialog.dismiss()
                        Toast.makeText(
                            requireContext(),
                            "请求失败" + t.localizedMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>,
                    ) {
                        dialog.dismiss()
                        // isSuccessful covers HTTP 2xx only; the server's own outcome is then read
                        // from body.status.
                        if (response.isSuccessful) {
                            val body: BaseResponse = response.body()!!
                            if (body.status == HTTP_SUCCESS_CODE) {
                                MainActivity.startToLogin(requireContext())
                                Toast.makeText(
                                    requireContext(),
                                    "注销成功",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                AccountDeleteErrorActivity.start(
                                    requireActivity(),
                                    body.message ?: "未知"
                                )
                            }
                            // This runs after either body outcome; on a request failure or a
                            // non-2xx code the confirmation dialog stays open, so the user can tap
                            // agree again.
                            dismiss()
                        } else {
                            Log.e(TAG, "onResponse failure " + response.code())
                            Toast.makeText(
                                requireContext(),
                                "服务器错误 HTTP code " + response.code(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
            }
        }
    }


}
