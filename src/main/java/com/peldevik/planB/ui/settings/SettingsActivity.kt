/*
 * Settings screen that shows how much space the cached avatar images take, lets the user clear
 * them, and routes taps to account deletion, password change, contact dialogs, agreement and
 * privacy web pages, and sign-out. onCreate resolves the avatar file locations before setCacheSize
 * reads them, so that order matters. Sign-out runs from a confirmation dialog to a server logout
 * request and then to logout(), which signs out of ImHelper, opens the login screen and clears
 * UserManager's token and user.
 */
package com.peldevik.planB.ui.settings

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.app.ProgressDialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import cn.com.landezo.im.ImHelper
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.WebViewActivity
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : AbsBaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate and written by setCacheSize; null-safe access keeps setCacheSize harmless if
     * the view is absent from the layout.
     */
    private var cacheSizeTextView: android.widget.TextView? = null
    private var apkPath: File? = null
    private var cropAvatarPath: File? = null
    /**
     * The cropped avatar lives in the shared public Pictures folder, while the compressed one
     * lives in app-specific external storage.
     */
    private var cropAvatarFile: File? = null
    private var compressAvatarPath: File? = null
    private var compressAvatarFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("设置")
        cacheSizeTextView = findViewById(R.id.tv_cache_size)
        //APK路径
        apkPath = File(getExternalFilesDir(null), "apk")
        //压缩头像路径
        compressAvatarPath = File(
            getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "avatar" + File.separator
        )
        compressAvatarFile = File(compressAvatarPath, "user_avatar_raw.jpg")

        //压缩裁剪头像路径
        cropAvatarPath =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "planB")
        cropAvatarFile = File(cropAvatarPath, "user_avatar.jpg")
        // Must run after both avatar files are assigned, otherwise both lengths fall back to 0.
        setCacheSize()
        val versionTextView = findViewById<android.widget.TextView>(R.id.tv_version)
        versionTextView.text = "V5.3.5"
    }

    /**
     * File.length() gives 0 for a file that does not exist, so missing files count as empty.
     * Example: 2048 bytes plus 1024 bytes gives 3072 / 1024 = 3.00K.
     */
    private fun setCacheSize() {
        val capacity = ((compressAvatarFile?.length() ?: 0L) + (cropAvatarFile?.length()
            ?: 0L)) / 1024f
        // Formatting uses the default locale, so the decimal separator can differ between devices.
        cacheSizeTextView?.text = String.format("%.2fK", capacity)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //清理缓存
            R.id.ll_clear_cache -> {
                // Only these two avatar files are deleted; recomputing right after shows 0.00K
                // once both deletions succeed.
                compressAvatarFile?.delete()
                cropAvatarFile?.delete()
                setCacheSize()
            }

            //账号注销
            R.id.ll_delete_account -> AccountDeleteActivity.start(this)

            //联系客服
            R.id.tv_contact_customer_service -> {
                AlertDialog.Builder(
                    this
                ).setMessage("QQ：123456789")
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog?.dismiss() }
                    .create()
                    .show()
            }

            //修改密码
            R.id.tv_modify_password -> ModifyPasswordActivity.start(this)

            //退出登录
            R.id.tv_logout -> {
                // Kept because inside the anonymous Callback below, this refers to the callback
                // rather than the activity.
                val activity = this
                AlertDialog.Builder(
                    this
                ).setTitle("确定要退出吗？")
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        // The server request is asynchronous; both onResponse and onFailure sign
                        // out locally, so the server's answer or a network error never keeps the
                        // user signed in.
                        RetrofitManager.createService(
                            RetrofitManager.URL,
                            UserService::class.java
                        )
                            .logout(LogoutRequest(token = UserManager.token))
                            .enqueue(object : Callback<BaseResponse> {
                                override fun onResponse(
                                    call: Call<BaseResponse>,
                                    response: Response<BaseResponse>
                                ) {
                                    activity.logout()
                                }

                                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                    activity.logout()
                                }
                            })
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }

            //用户协议
            R.id.tv_user_agreement -> {
                // Both web pages are built by appending a fixed path to RetrofitManager.URL, so
                // they follow whatever base URL the HTTP layer uses.
                WebViewActivity.start(
                    this,
                    "",
                    RetrofitManager.URL + "/server/sys-manage/user-agreement"
                )
            }
            //隐私政策
            R.id.tv_privacy_policy -> {
                WebViewActivity.start(
                    this,
                    "",
                    RetrofitManager.URL + "/server/sys-manage/privacy-policy"
                )
            }

            //关于我们
            R.id.tv_about -> {
                AlertDialog.Builder(this)
                    .setTitle("关于我们")
                    .setMessage("联系方式：\nQQ：123456789\n邮箱：contact@mail.example\n欢迎反馈各种建议以及bug，对于良好的建议我们将回馈现金红包")
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }
    }

    internal fun logout() {
        // Indeterminate progress dialog that blocks the screen until the ImHelper callback
        // dismisses it.
        val dialog = ProgressDialog.show(this, "", "请求中", true)
        ImHelper.logout { code, message ->
            dialog.dismiss()
            // The only branch is else, so every result code, success or error, leads to the same
            // local sign-out.
            when (code) {
                else -> {
                    // Opens the login screen first, then clears the stored token and user.
                    MainActivity.startToLogin(this)
                    UserManager.token = ""
                    UserManager.user = null
                }
            }
        }

    }

    /**
     * Request body for the logout call, carrying the current UserManager token.
     */
    data class LogoutRequest(var token: String)

    override fun getLayoutId(): Int = R.layout.activity_settings

    companion object {
        private const val TAG = "SettingsActivity"

        /**
         * requireContext throws if the fragment is not attached, so call this only from an
         * attached fragment.
         */
        fun start(fragment: Fragment) {
            fragment.startActivity(Intent(fragment.requireContext(), SettingsActivity::class.java))
        }
    }
}
