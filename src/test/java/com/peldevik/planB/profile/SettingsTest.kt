/*
 * Robolectric tests that drive the settings screens against the in-process backend package, whose
 * Store and route objects hold the server-side records. Each test signs in through TestKit, opens
 * a screen with ProfileKit.launch, clicks views and types into fields, then gives pump the
 * condition the next step depends on before asserting on toasts, started activities and Store
 * contents. SMS codes are read back from UserRoutes.smsCode under the kind each flow uses ("3" for
 * account deletion, "4" for the password change), so a test can type the real code or a
 * deliberately wrong one.
 */
package com.peldevik.planB.profile

import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import backend.ProfileRoutes
import backend.Store
import backend.UserRoutes
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.profile.ProfileKit.account
import com.peldevik.planB.profile.ProfileKit.forResult
import com.peldevik.planB.profile.ProfileKit.launch
import com.peldevik.planB.profile.ProfileKit.pump
import com.peldevik.planB.profile.ProfileKit.started
import com.peldevik.planB.profile.ProfileKit.waitToast
import com.peldevik.planB.ui.settings.AccountCaptchaActivity
import com.peldevik.planB.ui.settings.AccountDeleteActivity
import com.peldevik.planB.ui.settings.AccountDeleteErrorActivity
import com.peldevik.planB.ui.settings.GiftCodeActivity
import com.peldevik.planB.ui.settings.ModifyPasswordActivity
import com.peldevik.planB.ui.settings.SettingsActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.LoginRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun <T : Activity> T.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun cacheAboutAndLogoutBackToLogin() {
        TestKit.signIn()
        // Kept before logging out, because the last check looks this token up on the server side
        // after UserManager.token has been emptied.
        val token = UserManager.token
        val raw = File(ProfileKit.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar/user_avatar_raw.jpg")
        raw.parentFile!!.mkdirs()
        // A 2048-byte file gives the cache a known size: 2048 / 1024 = 2.00, which the screen
        // shows as "2.00K".
        raw.writeBytes(ByteArray(2048))
        val again = launch(SettingsActivity::class.java)
        assertEquals("V5.3.5", again.text(R.id.tv_version))
        assertEquals("2.00K", again.text(R.id.tv_cache_size))
        again.findViewById<View>(R.id.ll_clear_cache).performClick()
        assertEquals("0.00K", again.text(R.id.tv_cache_size))
        assertFalse(raw.exists())

        again.findViewById<View>(R.id.tv_about).performClick()
        assertEquals("关于我们", latestAlert().findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        latestAlert().dismiss()

        again.findViewById<View>(R.id.tv_logout).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump { UserManager.token.isEmpty() }
        // Logout must start MainActivity with FLAG_TO_LOGIN set, and the server side must no
        // longer map the old token to a user.
        assertTrue(started(again, MainActivity::class.java).getBooleanExtra(MainActivity.FLAG_TO_LOGIN, false))
        assertNull(Store.userByToken(token))
    }

    @Test
    fun accountIsDeletedWithTheSmsCode() {
        val user = TestKit.signIn()
        val delete = launch(AccountDeleteActivity::class.java)
        // Runs the whole deletion request once: confirm, pass the captcha screen with the code
        // that code() derives from the real one, then agree in the d_account_delete dialog.
        fun requestWith(code: (String) -> String) {
            delete.findViewById<View>(R.id.tv_ok).performClick()
            pump { shadowOf(ProfileKit.app).peekNextStartedActivity() != null }
            forResult(delete, AccountCaptchaActivity::class.java) { captcha ->
                assertEquals("*******" + user.phone!!.takeLast(4), captcha.text(R.id.tv_account))
                // Holding the code from before the tap makes pump wait for a fresh one; in the
                // second round, the code left by the first round would otherwise meet the
                // condition at once.
                val before = UserRoutes.smsCode(user.phone, "3")
                captcha.findViewById<View>(R.id.tv_captcha_get).performClick()
                pump { UserRoutes.smsCode(user.phone, "3").let { it != null && it != before } }
                captcha.type(R.id.et_captcha, code(UserRoutes.smsCode(user.phone, "3")))
                captcha.findViewById<View>(R.id.tv_ok).performClick()
            }
            // The nullable cast lets an absent fragment read as null, so the condition stays false
            // until its dialog is showing.
            pump { (delete.supportFragmentManager.findFragmentByTag("d_account_delete") as DialogFragment?)?.dialog?.isShowing == true }
            (delete.supportFragmentManager.findFragmentByTag("d_account_delete") as DialogFragment)
                .dialog!!.findViewById<View>(R.id.tv_agree).performClick()
        }
        // Always types a wrong code: "000000" becomes "111111", and any other code, say "482913",
        // becomes "000000".
        requestWith { if (it == "000000") "111111" else "000000" }
        pump { shadowOf(ProfileKit.app).peekNextStartedActivity() != null }
        assertEquals("验证码错误", started(delete, AccountDeleteErrorActivity::class.java).getStringExtra("reason"))
        assertTrue(Store.USERS.containsKey(user.userId))

        requestWith { it }
        waitToast("注销成功")
        started(delete, MainActivity::class.java)
        assertFalse(Store.USERS.containsKey(user.userId))
    }

    @Test
    fun passwordIsChangedWithTheSmsCodeAndLogsIn() {
        val user = TestKit.signIn()
        val modify = launch(ModifyPasswordActivity::class.java)
        modify.findViewById<View>(R.id.tv_verification).performClick()
        pump { UserRoutes.smsCode(user.phone, "4") != null }
        modify.type(R.id.et_new_password, "abc")
        modify.type(R.id.et_confirm_password, "abc")
        modify.type(R.id.et_verification, UserRoutes.smsCode(user.phone, "4"))
        // The button is enabled although "abc" breaks the 6–16 character rule; that rule surfaces
        // on save, as the toast below.
        assertTrue(modify.findViewById<View>(R.id.btn_save).isEnabled)
        modify.findViewById<View>(R.id.btn_save).performClick()
        waitToast("密码只能包含6-16位的英文字母、数字组合，不支持符号")
        modify.type(R.id.et_new_password, "newpass9")
        // Changing only the new password makes the two fields differ, so save stays disabled until
        // the confirmation matches again.
        assertFalse(modify.findViewById<View>(R.id.btn_save).isEnabled)
        modify.type(R.id.et_confirm_password, "newpass9")
        modify.findViewById<View>(R.id.btn_save).performClick()
        waitToast("修改成功")
        assertTrue(modify.isFinishing)
        val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        // Logs in through the Retrofit service directly, so the check reaches the server: the new
        // password must give code 10000, and pass1234 the wrong-credentials message.
        val login = ProfileKit.call { service.doLogin(LoginRequest(user.phone!!, "newpass9", "", "2")) }
        assertEquals(10000, login.code)
        val old = ProfileKit.call { service.doLogin(LoginRequest(user.phone!!, "pass1234", "", "2")) }
        assertEquals("账号或密码错误", old.msg)
    }

    @Test
    fun giftCodeIsRedeemedOnce() {
        TestKit.signIn()
        val code = ProfileRoutes.issueGiftCode(7)
        val gift = launch(GiftCodeActivity::class.java)
        gift.findViewById<View>(R.id.tv_ok).performClick()
        waitToast("请输入兑换码")
        gift.type(R.id.et_gift_code, code)
        gift.findViewById<View>(R.id.tv_ok).performClick()
        waitToast("兑换成功")
        assertTrue(gift.isFinishing)
        assertEquals(7, Store.view(account).get("vipDays").asInt)
        // A fresh screen is needed because the first one finished on success; the same code must
        // now be refused and leave vipDays at 7.
        val again = launch(GiftCodeActivity::class.java)
        again.type(R.id.et_gift_code, code)
        again.findViewById<View>(R.id.tv_ok).performClick()
        waitToast("兑换码已被使用")
        assertEquals(7, Store.view(account).get("vipDays").asInt)
    }
}
