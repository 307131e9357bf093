/*
 * Covers card plans in two tests that share the plan field, which num reads. In the first, a VIP
 * manager fills both creation forms and the detail screen, finding controls by tip texts, and the
 * stored plan's card counts are checked. The player then opens the home page, reveals the counts
 * once, hits the reveal limit and draws a card; red must move inside the range set for the drawn
 * colour. In the second, a plan is seeded directly and the manager adds draw chances, resets the
 * plan and edits the counts. Waits poll the stored plan object, which the backend updates in
 * place.
 */
package com.peldevik.planB.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.DialogFragment
import backend.PlanRoutes
import backend.Store
import com.google.gson.JsonObject
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.plan.CardPlanCreateActivity
import com.peldevik.planB.plan.CardPlanCreateStep2Activity
import com.peldevik.planB.planscreens.PlanScreensKit.app
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.setRange
import com.peldevik.planB.planscreens.PlanScreensKit.tips
import com.peldevik.planB.ui.home.CardNumberResetActivity
import com.peldevik.planB.ui.main.MainCardHomeFragment
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardPlanTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for each test, so each test gets fresh accounts.
     */
    private val manager = HomeKit.account("管理者")
    private val player = HomeKit.account("使用者")
    private lateinit var plan: JsonObject

    /**
     * A missing key makes plan.get return null, and reading it throws.
     */
    private fun num(key: String) = plan.get(key).asInt

    /**
     * The manager (VIP) makes a plan through the forms: red 10, green 1, yellow and blue 80 each, a yellow draw adding
     * 3-5 red cards and a blue one taking 2-4, the counts seen once. The user reveals them once and draws a card.
     */
    @Test
    fun drawAndRevealCards() {
        // VIP until one day ahead: 86_400_000 ms is 24 hours.
        manager.addProperty("vipDate", System.currentTimeMillis() + 86_400_000)
        HomeKit.use(manager)
        // Labels keyed by tip code; the form's controls are found by these texts.
        val tips = tips()
        val step1 = launch<CardPlanCreateActivity>(Intent(app, CardPlanCreateActivity::class.java)
            .putExtra("create_type", "remote").putExtra("lock_type", 2).putExtra("lock_use", "2"))
        compose.onNodeWithText(tips["CCPF_A_2"].asString).performClick()
        compose.onNodeWithText("确定").performClick()
        // Equal bounds fix one value: red becomes exactly 10.
        compose.setRange(tips["CCPF_B_3"].asString, 10f, 10f)
        compose.setRange(tips["CCPF_B_17"].asString, 1f, 1f)
        // the colours' switches: yellow, then blue
        val switches = compose.onAllNodes(isToggleable() and hasAnySibling(hasText(tips["CCPF_B_4"].asString)))
        // Each switch is scrolled into view and turned on before its count slider is set to 80.
        for ((index, count) in listOf(0 to "CCPF_B_5", 1 to "CCPF_B_8")) {
            switches[index].performScrollTo().performClick()
            compose.setRange(tips[count].asString, 80f, 80f)
        }
        // The yellow card's effect is set to 3-5 and the blue card's to 2-4, as the stored plan
        // later checks.
        compose.setRange(tips["CCPF_B_6"].asString, 3f, 5f)
        compose.setRange(tips["CCPF_B_9"].asString, 2f, 4f)
        compose.onNodeWithText("下一步").performScrollTo().performClick()
        // next takes the intent step1 started, and launch builds the second form from it.
        val step2 = launch<Activity>(next(step1, CardPlanCreateStep2Activity::class.java))
        compose.onNodeWithText(tips["CCPS_A_9"].asString).performScrollTo().performClick()
        compose.onNode(isToggleable() and hasAnySibling(hasText(tips["CCPS_A_12"].asString))).performScrollTo().performClick()
        compose.onNodeWithText("完成").performScrollTo().performClick()
        launch<CardModeDetailActivity>(next(step2, CardModeDetailActivity::class.java)).findViewById<View>(R.id.tv_next).performClick()
        // The plan is created asynchronously after the detail screen's button, so the test waits
        // until it appears under the manager's id.
        TestKit.waitUntil { PlanRoutes.PLANS.values.any { Store.str(it, "createUser") == Store.str(manager, "userId") } }
        plan = PlanRoutes.PLANS.values.single { Store.str(it, "createUser") == Store.str(manager, "userId") }
        // Order is red, yellow, blue, purple, green: 10, 80, 80, 0 for the unset purple, 1.
        assertEquals(listOf(10, 80, 80, 0, 1), listOf("cardRed", "cardYellow", "cardBlue", "cardPurple", "cardGreen").map(::num))
        // the user has joined and locked it
        plan.addProperty("playerId", Store.str(player, "userId"))
        plan.addProperty("lockStatus", "1")

        HomeKit.use(player)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity) is MainCardHomeFragment }
        val page = HomeKit.page(activity)!!
        // One draw chance must show before anything is clicked.
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_pick_card) == "抽卡(1)" }
        // The actual text is passed as the failure message.
        assertTrue(HomeKit.text(page, R.id.tv_card_tips), HomeKit.text(page, R.id.tv_card_tips).startsWith("抽卡倒计时：00:0"))
        // The counts stay blank until they are revealed.
        assertEquals("", HomeKit.text(page, R.id.tv_yellow_card_number))

        HomeKit.click(page, R.id.tv_show_card)
        // The first reveal shows yellow's count of 80 in brackets.
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_yellow_card_number) == "（80）" }
        HomeKit.click(page, R.id.tv_show_card)
        // A second reveal is refused with a toast, because the counts can be seen only once.
        HomeKit.waitFor { ShadowToast.getTextOfLatestToast() == "查看次数已用完" }

        HomeKit.click(page, R.id.tv_pick_card)
        HomeKit.waitFor { page.childFragmentManager.findFragmentByTag("d_card_pickup") != null }
        val result = page.childFragmentManager.findFragmentByTag("d_card_pickup") as DialogFragment
        HomeKit.waitFor { result.dialog?.isShowing == true }
        // The first two characters of this text name the drawn colour.
        val drawn = result.dialog!!.findViewById<TextView>(R.id.tv_card_desc).text.toString()
        HomeKit.waitFor { HomeKit.page(activity)?.view?.findViewById<TextView>(R.id.tv_pick_card)?.text == "暂无机会" }
        // red moves by the drawn card's effect: a red or green draw leaves it
        val moved = num("cardRed") - 10
        // A draw starting with "黄卡" must add 3 to 5 red, so 13 red gives moved 3. One starting
        // with "蓝卡" must take 2 to 4 away. Any other draw maps to 0..0.
        assertTrue("$drawn: red moved by $moved", moved in (mapOf("黄卡" to 3..5, "蓝卡" to -4..-2)[drawn.take(2)] ?: 0..0))
        // The single draw chance is used up.
        assertEquals(0, num("pumpNum"))
    }

    /** The manager adds draw chances, resets the plan and changes the card counts. */
    @Test
    fun managerToolsAndCardCounts() {
        plan = HomeKit.plan(
            "1", "1", manager, player, "cardYellow" to 2, "cardGreen" to 0, "pumpNum" to 1, "planInterval" to 3600,
            "addPumpCard" to "0", "restartCard" to "0", "changeCard" to "0"
        )
        // The values a reset returns to: yellow is 2 now and should go back to 3.
        plan.addProperty("cardYellowInitial", 3)
        plan.addProperty("cardRedInitial", 0)
        HomeKit.use(manager)
        val activity = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(activity)?.view?.findViewById<View>(R.id.tv_action_add) != null }
        val page = HomeKit.page(activity)!!
        // The manager's page hides the draw button.
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.tv_pick_card).visibility)

        HomeKit.click(page, R.id.tv_action_add)
        // The third item in the list raises pumpNum from 1 to 4, adding 3 chances.
        HomeKit.dialog().listView.performItemClick(null, 2, 2)
        HomeKit.waitFor { num("pumpNum") == 4 }

        HomeKit.click(page, R.id.tv_action_reset)
        HomeKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reset must reach both the backend and the page's own item.
        HomeKit.waitFor { num("cardYellow") == 3 && page.item.cardYellow == 3 }

        HomeKit.click(page, R.id.tv_action_edit)
        val intent = shadowOf(activity).nextStartedActivity
        val edit = Robolectric.buildActivity(CardNumberResetActivity::class.java, intent).setup().get()
        assertEquals("3", edit.findViewById<TextView>(R.id.et_yellow_card).text.toString())
        // Red goes from 0 to 2 and yellow from 3 to 2. The switch flips the hide option, which is
        // stored as changeCardLogShowFlag "1".
        edit.findViewById<View>(R.id.tv_red_card_number_add).performClick()
        edit.findViewById<View>(R.id.tv_red_card_number_add).performClick()
        edit.findViewById<View>(R.id.tv_yellow_card_number_reduce).performClick()
        edit.findViewById<View>(R.id.sw_hide_card_change_number).performClick()
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        HomeKit.waitFor { edit.isFinishing }
        assertEquals(2, num("cardRed"))
        assertEquals(2, num("cardYellow"))
        assertEquals("1", plan.get("changeCardLogShowFlag").asString)
        // Editing the counts leaves the plan in the backend.
        assertTrue(PlanRoutes.PLANS.containsKey(plan.get("planId").asString))
    }
}
