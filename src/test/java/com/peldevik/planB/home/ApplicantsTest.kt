package com.peldevik.planB.home

import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import backend.LetterRoutes
import com.google.gson.JsonObject
import com.peldevik.planB.R
import com.peldevik.planB.ui.main.apply.ApplyActivity
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicantsTest {
    // The screen's coroutines run on the main thread, as on a device.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /** The manager of a drift plan rejects one applicant and accepts the other, who becomes the plan's user. */
    @Test
    fun acceptAndRejectApplicants() {
        val manager = HomeKit.account("管理者")
        val first = HomeKit.account("申请者一")
        val second = HomeKit.account("申请者二")
        val plan = HomeKit.plan("2", "0", manager, null, "planModel" to "3", "planInterval" to 7200, "createUserRole" to "2")
        val applications = listOf(first, second).map {
            JsonObject().apply {
                addProperty("planId", plan.get("planId").asString)
                addProperty("applicantUserId", it.get("userId").asString)
                addProperty("status", "0")
                addProperty("applyDate", System.currentTimeMillis())
            }.also { a -> LetterRoutes.APPLICATIONS.add(a) }
        }
        HomeKit.use(manager)
        val activity = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.iv_indicate).visibility)
        HomeKit.click(page, R.id.btn_action_2)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ApplyActivity::class.java.name, intent.component!!.className)

        val reject = ActivityScenario.launch<ApplyActivity>(intent)
        HomeKit.waitFor { compose.onAllNodesWithText("申请者二").fetchSemanticsNodes().isNotEmpty() }
        // Each row: message, accept, then the ✕ that rejects.
        val clickable = compose.onAllNodes(hasClickAction())
        val accept = clickable.fetchSemanticsNodes().indexOfFirst { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "accept" } == true
        }
        clickable[accept + 1].performClick()
        HomeKit.waitFor { reject.state == Lifecycle.State.DESTROYED }
        assertEquals("4", applications[0].get("status").asString)

        val again = ActivityScenario.launch<ApplyActivity>(intent)
        HomeKit.waitFor { compose.onAllNodesWithText("申请者二").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, compose.onAllNodesWithText("申请者一").fetchSemanticsNodes().size)
        compose.onNodeWithText("accept").performClick()
        HomeKit.waitFor { again.state == Lifecycle.State.DESTROYED }
        assertEquals("3", applications[1].get("status").asString)
        assertEquals(second.get("userId").asString, plan.get("playerId").asString)
    }
}
