/*
 * Drives the report screen against the in-process backend. Each test signs in, opens
 * InformActivity for a peer's chat id, picks a reason and taps the report button. It then checks
 * the toast, the activity result and what ImRoutes stored. open builds the screen with the
 * "friend_id" extra, and reports reads back the report types filed against one user, in order.
 */
package com.peldevik.planB.im

import android.app.Activity
import android.content.Intent
import android.view.View
import backend.ImRoutes
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.letter.InformActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * setup() takes the activity through create, start and resume, so its views can be queried and
     * clicked straight away.
     */
    private fun open(friendId: String) = Robolectric.buildActivity(InformActivity::class.java,
        Intent(ImKit.app, InformActivity::class.java).putExtra("friend_id", friendId)).setup().get()

    /**
     * Keeps the reports whose reportedUserId matches and maps each one to its reportType, so a
     * test compares reason texts in the order they were sent.
     */
    private fun reports(reported: String) =
        ImRoutes.REPORTS.filter { it.get("reportedUserId").asString == reported }.map { it.get("reportType").asString }

    @Test
    fun sendsTheChosenReason() {
        val red = ImKit.peer("小红")
        val me = TestKit.signIn("小明")
        val activity = open(ImKit.hx(red))
        // Tapping the fourth reason row makes its check mark the only visible one, and its text
        // becomes the stored report type.
        activity.findViewById<View>(R.id.ll_inform_4).performClick()
        val checks = listOf(R.id.iv_check_1, R.id.iv_check_2, R.id.iv_check_3, R.id.iv_check_4, R.id.iv_check_5, R.id.iv_check_6)
        assertEquals(listOf(false, false, false, true, false, false), checks.map { activity.findViewById<View>(it).visibility == View.VISIBLE })
        activity.findViewById<View>(R.id.tv_report).performClick()
        // The report goes out asynchronously. Waiting for the screen to finish means the toast and
        // the result code are set before the asserts read them.
        ImKit.waitFor { activity.isFinishing }
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf("广告、营销"), reports(ImKit.id(red)))
        assertEquals(me.userId, ImRoutes.REPORTS.last().get("reportUserId").asString)
    }

    @Test
    fun withoutChoiceTheFirstReasonIsSentAndErrorsKeepTheScreen() {
        val red = ImKit.peer("小红")
        TestKit.signIn("小明")
        val activity = open(ImKit.hx(red))
        activity.findViewById<View>(R.id.tv_report).performClick()
        ImKit.waitFor { activity.isFinishing }
        assertEquals(listOf("色情低俗"), reports(ImKit.id(red)))

        // An id the backend does not know: the server's error toast, with its code, appears and
        // the screen stays open, unlike the success path above.
        val unknown = open("hx-nobody")
        unknown.findViewById<View>(R.id.tv_report).performClick()
        ImKit.waitFor { ShadowToast.getTextOfLatestToast() == "用户不存在 (code 20003)" }
        assertFalse(unknown.isFinishing)
    }
}
