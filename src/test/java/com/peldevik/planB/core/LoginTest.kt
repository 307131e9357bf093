/*
 * Drives the real screens from SplashActivity: CoreKit.next waits for each started intent and
 * launches it. Each step of the flow is therefore checked by the class name of the activity the
 * app starts next. SMS codes are read from the backend's record through UserRoutes.smsCode.
 * Consent is stored in setUp, so the splash goes straight to LoginRegisterActivity.
 */
package com.peldevik.planB.core

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Store
import backend.UserRoutes
import com.peldevik.planB.R
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.user.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Register with an SMS code, log in by password or SMS code, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a new instance per test method, so each test registers or logs in with its own
     * number: 136 plus the last eight digits of nanoTime.
     */
    private val phone = CoreKit.phone()

    @Before
    fun setUp() {
        CoreKit.backend()
        CoreKit.agreed()
        // a fresh process: no session left in memory by the test before
        UserManager.token = ""
        UserManager.user = null
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Asks for an SMS code of [kind] on the screen and reads it as the user would from the phone. */
    private fun Activity.smsCode(kind: String): String {
        type(R.id.et_account, phone)
        assertTrue(findViewById<View>(R.id.btn_verification).isEnabled)
        click(R.id.btn_verification)
        CoreKit.pump { UserRoutes.smsCode(phone, kind) != null }
        return UserRoutes.smsCode(phone, kind)
    }

    private fun entry(): Activity {
        CoreKit.launch(SplashActivity::class.java)
        return CoreKit.next("LoginRegisterActivity")
    }

    @Test
    fun registerWithSmsCodeLandsInMainShellAndProfileSetup() {
        entry().click(R.id.btn_register)
        val register = CoreKit.next("UserRegisterActivity")
        // Kind "1" asks for a registration code; the SMS login below asks with "2".
        register.type(R.id.et_verification, register.smsCode("1"))
        register.type(R.id.et_password, "pass1234")
        register.click(R.id.btn_login)
        CoreKit.next("LoginRegisterActivity")
        CoreKit.next("MainActivity")
        // name and birth are still missing
        CoreKit.next("UserInfoSetActivity")
        assertEquals(phone, UserManager.user!!.phone)
        assertEquals(UserManager.user!!.userId, Store.userByToken(UserManager.token)!!.get("userId").asString)
    }

    @Test
    fun logInByPasswordAndBySmsCode() {
        // The account is made directly in the store, with the name and birth that the freshly
        // registered account lacks.
        val account = Store.newUser(phone, "pass1234")
        account.addProperty("userName", "tester")
        account.addProperty("birth", 631152000000L)

        entry().click(R.id.btn_login)
        val byPassword = CoreKit.next("LoginPhoneActivity")
        // The screen opens in SMS mode with the password field hidden; tv_login_type switches it
        // to password entry.
        assertEquals(View.GONE, byPassword.findViewById<View>(R.id.view_password).visibility)
        byPassword.click(R.id.tv_login_type)
        assertEquals(View.VISIBLE, byPassword.findViewById<View>(R.id.view_password).visibility)
        byPassword.type(R.id.et_account, phone)
        byPassword.type(R.id.et_password, "wrong99")
        byPassword.click(R.id.btn_login)
        CoreKit.pump { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        // Null means the wrong password started no screen.
        assertNull(shadowOf(byPassword.application).nextStartedActivity)
        byPassword.type(R.id.et_password, "pass1234")
        byPassword.click(R.id.btn_login)
        CoreKit.next("LoginRegisterActivity")
        CoreKit.next("MainActivity")
        assertEquals(account.get("userId").asString, UserManager.user!!.userId)

        UserManager.token = ""
        UserManager.user = null
        entry().click(R.id.btn_login)
        val bySms = CoreKit.next("LoginPhoneActivity")
        // the area code picked in the list is the one the code is asked for
        bySms.click(R.id.tv_area_code)
        val picker = CoreKit.next("AreaCodeSelectActivity")
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // The list binds its rows after layout, so the pump waits until row 1 has a view holder.
        CoreKit.pump { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(picker.isFinishing)
        // Robolectric does not hand a finished activity's result back by itself; receiveResult
        // passes the picker's result code and intent to the login screen's onActivityResult.
        shadowOf(bySms).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("+852", bySms.findViewById<TextView>(R.id.tv_area_code).text.toString())
        bySms.type(R.id.et_verification, bySms.smsCode("2"))
        bySms.click(R.id.btn_login)
        CoreKit.next("LoginRegisterActivity")
        CoreKit.next("MainActivity")
        assertEquals(account.get("userId").asString, UserManager.user!!.userId)
        assertFalse(UserManager.token.isBlank())
    }
}
