/*
 * Runs the app's launch sequence. On creation it sets up file utilities and the BLE library, then
 * asks for a one-time privacy consent that is kept in shared preferences. Once consent is given,
 * checkUpdate fetches plan tips and version info in a coroutine. A newer version leads to an
 * update dialog; otherwise afterCheckUpdate sets up crash reporting and refreshes the saved user.
 * Each path through afterCheckUpdate ends in go, which clears the session if the refresh failed,
 * waits out the rest of the splash time and then opens the login or main screen depending on
 * whether a token remains.
 */
package com.peldevik.planB.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.BuildConfig
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.login.LoginRegisterActivity
import com.peldevik.planB.update.DownloadingDialog
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.FileUtils
import com.peldevik.planB.web.http.AppService
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserIdRequest
import com.peldevik.planB.web.http.UserService
import com.renvetix.blelibrary.WLSAPI
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity(), PrivacyPolicyShowDialog.OnAgreementClickListener {

    /**
     * Minimum time in milliseconds the splash stays up, counted from startTime.
     */
    private val stay_time: Long = 1000
    private var startTime: Long = 0
    /**
     * Holds the delayed navigation posted by go; onDestroy clears it.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        FileUtils.setContext(applicationContext)
        setContentView(R.layout.activity_splash)

        WLSAPI.init(application)
        UserManager.context = this

        // Set before the privacy dialog appears, so time spent reading it counts toward stay_time.
        startTime = System.currentTimeMillis()
        showPrivacyPolicy()
    }

    /**
     * The dialog cannot be cancelled, so the flow only continues through onAgreementClick; an
     * earlier agreement skips straight to checkUpdate.
     */
    private fun showPrivacyPolicy() {
        val pp =
            getSharedPreferences("s_PrivacyPolicyAgree", MODE_PRIVATE)
        val agreed = pp.getBoolean("k_PrivacyPolicyAgree", false)
        if (!agreed) {
            val fragment = PrivacyPolicyShowDialog()
            fragment.isCancelable = false
            fragment.show(supportFragmentManager, "d_show_pp")
        } else {
            checkUpdate()
        }
    }

    /**
     * Agreeing stores the flag under the same file and key that showPrivacyPolicy reads, so later
     * launches skip the dialog; refusing closes the splash without opening any screen.
     */
    override fun onAgreementClick(agree: Boolean) {
        if (agree) {
            val pp =
                getSharedPreferences("s_PrivacyPolicyAgree", MODE_PRIVATE)
            pp.edit()
                .putBoolean("k_PrivacyPolicyAgree", true)
                .apply()
            checkUpdate()
        } else {
            finish()
        }
    }

    /**
     * Crash reporting is set up only here, after both consent and the update check.
     */
    private fun afterCheckUpdate() {
        val storedUser = UserManager.user
        val userId = storedUser?.userId

        // Init strategy
        val userStrategy = CrashReport.UserStrategy(applicationContext)
        userStrategy.deviceModel = Build.MODEL
        userStrategy.isEnableRecordAnrMainStack = false
        CrashReport.setAllThreadStackEnable(applicationContext, false, false)
        // Init Crash
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false, userStrategy)

        // With no stored user id, go(true) clears the token, so the login screen opens.
        if (userId.isNullOrBlank()) {
            go(true)
        } else {
            val userService = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            // An HTTP error, a non-success status, null data or a network failure each lead to
            // go(true) and sign the user out; only fresh user data keeps the token.
            userService.info(UserIdRequest(userId)).enqueue(object : Callback<UserInfoResponse> {
                override fun onResponse(
                    call: Call<UserInfoResponse>,
                    response: Response<UserInfoResponse>
                ) {
                    if (response.isSuccessful) {
                        val userInfo = response.body()!!
                        if (userInfo.status == HTTP_SUCCESS_CODE) {
                            val updatedUser = userInfo.data
                            if (updatedUser != null) {
                                UserManager.user = updatedUser
                                val phone = updatedUser.phone ?: ""
                                var phoneV = phone
                                // Mask the middle digits before reporting
                                if (phone.length > 7) {
                                    phoneV =
                                        phone.substring(0, 3) + "****" + phone.substring(7)
                                }
                                CrashReport.putUserData(
                                    applicationContext,
                                    "m",
                                    phoneV
                                )
                                CrashReport.setUserId(updatedUser.userId)
                                go(false)
                            } else {
                                go(true)
                            }
                        } else {
                            go(true)
                        }
                    } else {
                        go(true)
                    }
                }

                override fun onFailure(call: Call<UserInfoResponse>, t: Throwable) {
                    go(true)
                }
            })
        }
    }

    private fun go(removeToken: Boolean) {
        if (removeToken) {
            UserManager.token = ""
            UserManager.user = null
        }
        // Example: 300 ms after startTime the span is 700 ms; after 1500 ms it is 0, so navigation
        // is posted at once.
        val currentTime = System.currentTimeMillis()
        val delta = currentTime - startTime
        val span = if (delta < stay_time) stay_time - delta else 0
        // A reply that comes after the splash was left starts no screen.
        if (isDestroyed) return
        mHandler.postDelayed({
            // The token is read when the callback runs, not when it is posted; after go(true) it
            // is blank, so login opens.
            if (UserManager.token.isBlank()) {
                LoginRegisterActivity.start(this)
            } else {
                MainActivity.start(this)
            }
            finish()
        }, span)
    }

    /**
     * Runs in lifecycleScope, so the work stops with the activity; any exception, including one
     * from the tips call, skips the version check and continues with afterCheckUpdate.
     */
    private fun checkUpdate() {
        lifecycleScope.launch {
            try {
                val pc = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                val res = pc.getPlanTips()
                if (res.status == HTTP_SUCCESS_CODE) {
                    // Only the named tips object is stored, as a JSON string; missing data stores
                    // an empty object, "{}".
                    val plans = res.data?.getAsJsonObject("tip20231228") ?: JSONObject()
                    getSharedPreferences("sp_plan_tips", MODE_PRIVATE)
                        .edit()
                        .putString("plan_tips", plans.toString())
                        .apply()
                }

                val ds = RetrofitManager.createService(RetrofitManager.URL, AppService::class.java)
                val updateResponse = ds.update()
                // A missing versionCode counts as 0, so no update is offered; a non-numeric one
                // throws, and the catch moves on to afterCheckUpdate.
                if (updateResponse.status == 0) {
                    var versionCode =
                        updateResponse.data?.versionCode?.let { Integer.parseInt(it) } ?: 0
                    if (versionCode > BuildConfig.VERSION_CODE) {
                        showUpdateDialog(
                            updateResponse.data?.url ?: "",
                            updateResponse.data?.md5 ?: ""
                        )
                    } else {
                        afterCheckUpdate()
                    }
                } else {
                    afterCheckUpdate()
                }
            } catch (e: Exception) {
                afterCheckUpdate()
            }
        }
    }

    private fun showUpdateDialog(url: String, md5: String) {
        // The update is offered only when both a download URL and a checksum are present.
        if (url.isBlank() || md5.isBlank()) {
            afterCheckUpdate()
            return
        }
        // The message says a new version was found and asks for an immediate update; the negative
        // button dismisses the dialog and carries on with the normal launch.
        val updateDialog =
            AlertDialog.Builder(this).setMessage("发现新版本，请立即更新").setPositiveButton(
                android.R.string.ok
            ) { dialog, _ ->
                dialog?.dismiss()
                downLoad(url, md5)
            }.setNegativeButton("退出") { dialog, _ ->
                dialog?.dismiss()
                afterCheckUpdate()
            }.create()
        // Neither back nor a tap outside dismisses it, so the user must pick a button.
        updateDialog.setCancelable(false)
        updateDialog.setCanceledOnTouchOutside(false)
        updateDialog.show()
    }

    private fun downLoad(url: String, md5: String) {
        // Control passes to DownloadingDialog; nothing here navigates after the download starts.
        DownloadingDialog(this, url, md5).show()
    }

    /**
     * 检查是否拥有安装未知来源应用的权限
     */
    fun hasInstallApkPermission(context: Context): Boolean {
        // Before Android O, or when targeting below it, installs are not gated per app, so the
        // result stays true.
        var has = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O
        ) {
            has = context.packageManager.canRequestPackageInstalls()
        }
        return has
    }

    /**
     * 跳转到允许安装未知来源设置
     */
    fun startUnknownAppSources(activity: Activity, requestCode: Int) {
        // Opens the system page for this package's unknown-source permission; the outcome returns
        // with requestCode to the given activity's onActivityResult.
        activity.startActivityForResult(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)
            ), requestCode
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including navigation posted by go, so no
        // screen starts after destruction.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Shape of the user-info reply; afterCheckUpdate treats a null data as a failed refresh.
     */
    class UserInfoResponse : BaseResponse() {
        var data: User? = null
    }
}
