/*
 * Seeds a card plan owned by one user, plus a pending application to it from a second user,
 * straight into the backend maps, then opens MyApplyRandomPlanActivity as the applicant. Once the
 * creator's name shows, it checks the plan's type line and taps the group chat button. The intent
 * this starts must target ChartActivity, with the creator's id as the conversation and the
 * creator's name as the title.
 */
package com.peldevik.planB.discovery

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import backend.LetterRoutes
import backend.PlanRoutes
import backend.Store
import com.google.gson.JsonObject
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.creation.MyApplyRandomPlanActivity
import com.peldevik.planB.ui.letter.ChartActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyRandomApplyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun listsMyApplicationsAndOpensTheChatWithTheCreator() {
        val creator = TestKit.signIn("漂流锁主")
        val plan = JsonObject().apply {
            addProperty("planId", Store.newId())
            addProperty("planShareCode", "SC" + get("planId").asString)
            addProperty("planType", "1")
            addProperty("planModel", "3")
            addProperty("createUser", creator.userId)
            addProperty("createUserRole", "1")
            addProperty("planLimitTime", 30)
        }
        PlanRoutes.PLANS[plan.get("planId").asString] = plan
        val me = TestKit.signIn("申请人")
        // Added directly with status "0"; planId is the same JSON element the plan holds.
        LetterRoutes.APPLICATIONS += JsonObject().apply {
            add("planId", plan.get("planId"))
            addProperty("applicantUserId", me.userId)
            addProperty("status", "0")
        }

        val activity = Robolectric.buildActivity(MyApplyRandomPlanActivity::class.java).setup().get()
        // fetchSemanticsNodes returns an empty list rather than failing, so polling goes on until
        // the list loads or 30_000 is reached.
        TestKit.waitUntil(30_000) { compose.onAllNodes(hasText("漂流锁主")).fetchSemanticsNodes().isNotEmpty() }
        // Matches a node whose text contains this line, since substring is true.
        compose.onNodeWithText("类型：卡牌计划", substring = true).assertExists()
        compose.onNodeWithText("群聊").performClick()

        // Robolectric only records the intent; the chat screen is never launched.
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, chat.component!!.className)
        assertEquals(creator.userId, chat.getStringExtra("conversation_id"))
        assertEquals("漂流锁主", chat.getStringExtra("activity_title"))
    }
}
