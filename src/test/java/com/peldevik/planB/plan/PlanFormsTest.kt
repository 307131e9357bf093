/*
 * Fills the time-plan and card-plan Compose forms, follows each screen the forms start through to
 * the review, and checks the plan the backend stores. launch starts an activity, and next takes
 * the intent the previous screen started, checked against the expected class. tips gives label
 * texts by code, so fields are found by the words the user sees. createEmptyComposeRule lets
 * compose find content in activities the test launches itself.
 */
package com.peldevik.planB.plan

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import backend.PlanRoutes
import backend.Store
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.setRange
import com.peldevik.planB.planscreens.PlanScreensKit.tips
import org.robolectric.Shadows.shadowOf

/** Creating a time plan and a card plan through their forms, the review screen and the server. */
@RunWith(RobolectricTestRunner::class)
class PlanFormsTest {
    /**
     * The rule sits on the getter so JUnit can reach it on the Kotlin property.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun createsATimePlanFromItsFieldsThroughTheReview() {
        val me = TestKit.signIn("时间计划")
        val tips = tips()
        val form = launch<TimePlanCreateActivity>(Intent(app, TimePlanCreateActivity::class.java)
            .putExtra("create_type", "self").putExtra("lock_type", 2).putExtra("lock_use", "1"))

        // "完成" before the duration is set: the check's message, no review
        compose.onNodeWithText("完成").performScrollTo().performClick()
        // The check's message appears in a snackbar. waitForText polls for up to 5 s until a node
        // with that text exists.
        waitForText(tips["CTP_A_T_3"].asString)
        // A failed check starts no review screen.
        assertNull(shadowOf(form).nextStartedActivity)
        compose.mainClock.advanceTimeBy(5_000) // the snackbar goes

        // a fixed duration from the picker: all zero is raised to one minute
        compose.onNodeWithText(tips["CTP_A_6"].asString).performScrollTo().performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("00天00时01分").assertExists()
        compose.onNodeWithText("完成").performScrollTo().performClick()

        val review = launch<TimeModeDetailActivity>(next(form, TimeModeDetailActivity::class.java))
        review.findViewById<View>(R.id.tv_next).performClick()
        // Submitting is asynchronous, so the test polls PLANS. single then fails if more than one
        // plan by this user was stored.
        TestKit.waitUntil { PlanRoutes.PLANS.values.any { Store.str(it, "createUser") == me.userId } }
        val plan = PlanRoutes.PLANS.values.single { Store.str(it, "createUser") == me.userId }
        assertEquals("2", Store.str(plan, "planType"))
        // The one-minute fixed duration is stored as 60 at both ends of the interval, so a fixed
        // time is a range with equal ends.
        assertEquals("60", Store.str(plan, "planIntervalMin"))
        assertEquals("60", Store.str(plan, "planIntervalMax"))
        assertEquals("2", Store.str(plan, "codeType"))
        assertEquals("1", Store.str(plan, "planModel"))
    }

    @Test
    fun createsACardPlanInTwoStepsWithTheCountsEntered() {
        val me = TestKit.signIn("卡牌计划")
        val tips = tips()
        val step1 = launch<CardPlanCreateActivity>(Intent(app, CardPlanCreateActivity::class.java)
            .putExtra("create_type", "remote").putExtra("lock_type", 2).putExtra("lock_use", "2"))

        // the draw frequency (the picker raises zero to one minute)
        compose.onNodeWithText(tips["CCPF_A_2"].asString).performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("00时01分").assertExists()
        // counts: red 10..20, green 4..30, 3 green cards to end
        compose.setRange(tips["CCPF_B_3"].asString, 10f, 20f)
        compose.setRange(tips["CCPF_B_17"].asString, 4f, 30f)
        compose.onNodeWithContentDescription(tips["CCPF_B_18"].asString).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        compose.onNodeWithText("下一步").performScrollTo().performClick()

        // Step 2 is typed as a plain Activity, since only its content and the intent it starts are
        // used.
        val step2 = launch<Activity>(next(step1, CardPlanCreateStep2Activity::class.java))
        compose.onNodeWithText("完成").performScrollTo().performClick()
        val review = launch<CardModeDetailActivity>(next(step2, CardModeDetailActivity::class.java))
        review.findViewById<View>(R.id.tv_next).performClick()
        TestKit.waitUntil { PlanRoutes.PLANS.values.any { Store.str(it, "createUser") == me.userId } }
        val plan = PlanRoutes.PLANS.values.single { Store.str(it, "createUser") == me.userId }
        assertEquals("1", Store.str(plan, "planType"))
        // The one-minute draw frequency is stored as 60, as in the time plan.
        assertEquals("60", Store.str(plan, "planIntervalMax"))
        assertEquals(listOf("10", "20", "4", "30", "3"),
            listOf("cardRedMin", "cardRedMax", "cardGreenMin", "cardGreenMax", "cardEnd").map { Store.str(plan, it) })
        // For a remote plan the creator is recorded as its manager.
        assertEquals(me.userId, Store.str(plan, "managerId"))
        assertEquals("2", Store.str(plan, "planModel"))
    }

    /** A VIP limits the time's views to a count, then hides the time: the count stays and the form goes on. */
    @Test
    fun hidingTheTimeKeepsTheViewCount() {
        // Thirty VIP days make the user a VIP, which the view-count options require.
        TestKit.signIn("会员").vipDays = 30
        val tips = tips()
        val form = launch<TimePlanCreateActivity>(Intent(app, TimePlanCreateActivity::class.java)
            .putExtra("create_type", "self").putExtra("lock_type", 2).putExtra("lock_use", "1"))
        // The label appears more than once, so the first match is tapped.
        compose.onAllNodesWithText(tips["CTP_B_9"].asString)[0].performScrollTo().performClick()
        compose.onNodeWithText(tips["CTP_B_5"].asString).performScrollTo().performClick()
        compose.onNodeWithText(tips["CTP_A_6"].asString).performScrollTo().performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("完成").performScrollTo().performClick()
        // The review is not launched. The request it would receive is read from the "extra_plan"
        // parcel instead.
        val request = next(form, TimeModeDetailActivity::class.java).getParcelableExtra<TimeCreateRequest>("extra_plan")!!
        // showTimeType "3" hides the time, yet the limited display type "2" and its count of 1
        // stay in the request.
        assertEquals(listOf<Any?>("3", "2", 1), listOf(request.showTimeType, request.showType, request.showTypeTimes))
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
