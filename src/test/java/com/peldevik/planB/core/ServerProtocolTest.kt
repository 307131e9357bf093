/*
 * Exercises UserService without any screen: each call goes through RetrofitManager to the backend.
 * Suspend calls run through await, the others synchronously with execute(). sms() checks the send
 * reply's success status 10000, then reads the code the backend stored. The login's session token
 * is put into UserManager before the info call, as a signed-in app would hold it.
 */
package com.peldevik.planB.core

import androidx.test.core.app.ApplicationProvider
import backend.Store
import backend.UserRoutes
import com.peldevik.planB.TestKit
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.AESEncrypt
import com.peldevik.planB.web.http.LoginRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserIdRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.VerificationRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's RetrofitManager and UserService against the backend replacement (issue 2, item 7). */
@RunWith(RobolectricTestRunner::class)
class ServerProtocolTest {
    private val users get() = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
    private val phone = "137" + System.nanoTime().toString().takeLast(8)

    @Before
    fun setUp() {
        TestKit.backend()
        UserManager.context = ApplicationProvider.getApplicationContext()
    }

    private fun sms(type: String): String {
        assertEquals(10000, users.verification(VerificationRequest(phone, "86", type)).execute().body()!!.status)
        return UserRoutes.smsCode(phone, type)
    }

    @Test
    fun registerLoginAndUserInfoRoundTrip() {
        // doRegister is a suspend call, and await pumps the main looper until its result is in.
        val reg = await { users.doRegister(LoginRequest(phone, "pass1234", sms("1"))) }
        assertEquals(10000, reg.code)
        val userId = reg.data!!.userInfo.userId!!

        // loginType "2" logs in by password with an empty code; loginType "1" below logs in by SMS
        // code with an empty password.
        val login = await { users.doLogin(LoginRequest(phone, "pass1234", "", loginType = "2")) }
        assertEquals(userId, login.data!!.userInfo.userId)
        UserManager.token = login.data!!.token

        val info = users.info(UserIdRequest(userId)).execute().body()!!
        assertEquals(10000, info.status)
        assertEquals(phone, info.data!!.phone)
        assertEquals(Store.user(userId).getAsJsonObject("hxUser").get("account").asString, info.data!!.imUser!!.account)

        // on the wire, data is AES text that the app's key opens
        val raw = OkHttpClient().newCall(
            Request.Builder().url(RetrofitManager.URL + "/server/user-manage/user-info")
                .post("{\"userId\":\"$userId\"}".toRequestBody("application/json".toMediaType())).build()
        ).execute().body!!.string()
        val data = JSONObject(raw).getString("data")
        // The data field is a string, not a nested object, and does not begin as plain JSON would.
        // Only after decrypting with the app's key does it yield the phone.
        assertTrue(!data.startsWith("{"))
        assertEquals(phone, JSONObject(AESEncrypt.decrypt(data, "AES_KEY_16_BYTES")).getString("phone"))
    }

    @Test
    fun wrongSmsCodeIsRefused() {
        val code = sms("1")
        // Picks a six-digit code sure to differ from the one sent: 111111 when the real code is
        // 000000, else 000000.
        val wrong = if (code == "000000") "111111" else "000000"
        val reg = await { users.doRegister(LoginRequest(phone, "pass1234", wrong)) }
        assertEquals("验证码错误", reg.msg)
        assertNull(Store.userByPhone(phone))

        val ok = await { users.doRegister(LoginRequest(phone, "pass1234", sms("1"))) }
        assertEquals(10000, ok.code)
        // A login code is sent first, so the refusal below is for the wrong value and not for a
        // missing code.
        sms("2")
        val login = await { users.doLogin(LoginRequest(phone, "", wrong, loginType = "1")) }
        assertEquals("验证码错误", login.msg)
    }
}
