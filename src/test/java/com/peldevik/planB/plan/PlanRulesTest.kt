/*
 * Calls the plan forms' top-level check functions directly, with state holders in place of a
 * composed screen. checkTime launches checkTimePlanFields on MainScope and idles the main looper
 * so the coroutine runs. It returns the seven error states. The long-mode tests launch
 * checkLongModePlan or checkLtsPlanLevel, then poll until the loading flag is false. They read
 * both the level state and the request's planLevel. endedPlan seeds PlanRoutes with finished
 * Bluetooth plans of a chosen length.
 */
package com.peldevik.planB.plan

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import backend.PlanRoutes
import backend.Store
import com.google.gson.JsonObject
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the plan forms rest on: the time form's required fields and the long-mode permission. */
@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    /**
     * A resumed activity serves as the check's context. When every field passes, the review is
     * started from it and read back through its shadow.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** Runs checkTimePlanFields; the errors it sets: min, max, fixed, frequency, temporary, overtime, friend. */
    private fun checkTime(index: Int, request: TimeCreateRequest, lockMode: String = "1"): List<String?> {
        // Seven error slots, in the order the KDoc lists, each starting at null.
        val errors = List(7) { mutableStateOf<String?>(null) }
        MainScope().launch {
            checkTimePlanFields(index, request, "缺项", SnackbarHostState(), activity, "remote", lockMode,
                errors[0], errors[1], errors[2], errors[3], errors[4], errors[5], errors[6], mutableStateOf("好友甲"))
        }
        // Idling runs the posted coroutine on the main looper before the error states are read.
        shadowOf(Looper.getMainLooper()).idle()
        return errors.map { it.value }
    }

    @Test
    fun timeFieldsAreCheckedBeforeTheReviewOpens() {
        // a random duration needs both ends
        assertEquals(listOf(null, "缺项", null, null, null, null, null), checkTime(0, TimeCreateRequest(planIntervalMin = 60)))
        // a limited display frequency, a temporary unlock by rate and an overtime punishment need their values
        val unset = TimeCreateRequest(planIntervalMin = 60, showType = "3", temporaryUnlock = "1", unlockType = "1",
            unlockLimitRate = 0, unlockPunish = "1")
        assertEquals(listOf(null, null, null, "缺项", "缺项", "缺项", null), checkTime(1, unset))
        // a hidden time needs no display frequency; the long mode needs the friend (manager of a participant)
        val longMode = TimeCreateRequest(planIntervalMin = 60, showTimeType = "3", showType = "3", planLevel = 2,
            createUserRole = "1")
        // Only the friend slot is read here. Its message replaces the given missing-field text,
        // and no review starts while it is set.
        assertEquals("选择好友中的长期使用者/管理者", checkTime(1, longMode)[6])
        assertNull(shadowOf(activity).nextStartedActivity)

        longMode.manager = "friend-1"
        // With a manager set and lock mode "2", all seven checks pass and the review opens.
        assertEquals(List(7) { null }, checkTime(1, longMode, lockMode = "2"))
        val review = shadowOf(activity).nextStartedActivity
        assertEquals(TimeModeDetailActivity::class.java.name, review.component!!.className)
        assertEquals(12, review.getIntExtra("extra_from", 0))
        assertEquals("好友甲", review.getStringExtra("friend_name"))
    }

    @Test
    fun longModeForATimePlanNeedsAnEndedBluetoothPlanOfTwentyEightDays() {
        val me = TestKit.signIn()
        val request = TimeCreateRequest(createUser = me.userId)
        val level = mutableStateOf(1)
        val loading = mutableStateOf(false)
        fun ask(type: String) {
            MainScope().launch { checkLongModePlan(type, request, SnackbarHostState(), 2, loading, level) }
            // The check asks the backend, so the test polls until it clears loading rather than
            // idling once.
            TestKit.waitUntil { !loading.value }
        }
        ask("self")
        // A user with no ended plans stays at level 1, in both the state and the request.
        assertEquals(1, level.value)
        assertEquals(1, request.planLevel)

        // A 27-day plan is below the needed length, while the 28-day plan added next qualifies.
        endedPlan(me.userId!!, model = "1", days = 27)
        ask("self")
        assertEquals(1, level.value)

        endedPlan(me.userId!!, model = "1", days = 28)
        ask("remote") // a remote plan asks about remote plans
        assertEquals(1, level.value)
        ask("self")
        assertEquals(2, level.value)
        assertEquals(2, request.planLevel)
    }

    @Test
    fun longModeForACardPlanAsksTheServerToo() {
        val me = TestKit.signIn()
        val request = CardCreateRequest(createUser = me.userId)
        val level: MutableState<Int> = mutableStateOf(1)
        val loading = mutableStateOf(false)
        fun ask() {
            MainScope().launch { checkLtsPlanLevel("self", request, SnackbarHostState(), 2, loading, level) }
            TestKit.waitUntil { !loading.value }
        }
        ask()
        assertEquals(1, request.planLevel)
        endedPlan(me.userId!!, model = "1", days = 30)
        ask()
        // A 30-day ended plan raises a card plan to level 2 as well.
        assertEquals(2, level.value)
        assertEquals(2, request.planLevel)
    }

    /** An ended Bluetooth plan of the user that ran for the given days. */
    private fun endedPlan(userId: String, model: String, days: Int) {
        val id = Store.newId()
        val end = System.currentTimeMillis()
        PlanRoutes.PLANS[id] = JsonObject().apply {
            addProperty("planId", id)
            addProperty("planModel", model)
            addProperty("codeType", "3")
            addProperty("status", "2")
            addProperty("createUser", userId)
            addProperty("playerId", userId)
            addProperty("managerId", userId)
            // For 28 days the start is end − 28 × 86,400,000 = end − 2,419,200,000 ms. 24L keeps
            // the product in Long, because at 30 days it is 2,592,000,000, above Int's maximum of
            // 2,147,483,647.
            addProperty("startDate", end - days * 24L * 3600 * 1000)
            addProperty("endDate", end)
        }
    }
}
