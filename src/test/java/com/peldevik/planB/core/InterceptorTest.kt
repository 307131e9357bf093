/*
 * Each case overrides one backend route and calls a UserService method synchronously with
 * execute(). It then checks the reply as RetrofitManager's client rewrote it and waits for the
 * toast on the main looper. ShadowToast is reset between cases, so each wait sees only the toast
 * its own call raised. FileUtils gets the application context before the first call.
 */
package com.peldevik.planB.core

import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.peldevik.planB.TestKit
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.utils.FileUtils
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserIdRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.VerificationRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** RetrofitManager's maintenance paths: HTTP 404 and code -1004 become {"code":0}, 13008 shows its msg. */
@RunWith(RobolectricTestRunner::class)
class InterceptorTest {
    /**
     * A getter, so each use builds the service anew through createService.
     */
    private val users get() = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)

    /**
     * Returns the latest toast as soon as any exists; without the reset in between, it would
     * return the previous case's text at once.
     */
    private fun toastAfter(): String {
        TestKit.waitUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun maintenanceReplies() {
        TestKit.backend()
        FileUtils.setContext(ApplicationProvider.getApplicationContext())

        // The route answers 404 with an empty body, yet the caller sees {"code":0} as the error
        // body.
        Backend.raw("/server/user-manage/user-last-login-date") { Backend.send(it, 404, "text/plain", ByteArray(0)) }
        val notFound = users.updateLoginTime(PlanCommonRequest(null, null, "1")).execute()
        assertEquals(404, notFound.code())
        assertEquals("{\"code\":0}", notFound.errorBody()!!.string())
        assertEquals("系统维护中", toastAfter())
        ShadowToast.reset()

        Backend.post("/server/user-manage/user-info") { throw Backend.Fail(-1004, "maintenance") }
        val reply = users.info(UserIdRequest("1")).execute().body()!!
        assertEquals(0, reply.status)
        assertEquals(null, reply.message)
        assertEquals("系统维护中", toastAfter())
        ShadowToast.reset()

        Backend.post("/server/sms-server/sendSms") { throw Backend.Fail(13008, "账号已在其他设备登录") }
        assertEquals(0, users.verification(VerificationRequest("13700000000", "86", "2")).execute().body()!!.status)
        assertEquals("账号已在其他设备登录", toastAfter())
    }
}
