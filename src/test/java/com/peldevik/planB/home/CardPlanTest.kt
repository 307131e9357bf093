package com.peldevik.planB.home

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import backend.PlanRoutes
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.CardNumberResetActivity
import com.peldevik.planB.ui.main.MainCardHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardPlanTest {
    private val manager = HomeKit.account("管理者")
    private val player = HomeKit.account("使用者")
    private val plan = HomeKit.plan(
        "1", "1", manager, player, "cardYellow" to 2, "cardGreen" to 0, "pumpNum" to 1, "planInterval" to 3600,
        "showType" to "2", "showTypeTimes" to 1, "showPunish" to "1", "showDetail" to "1",
        "addPumpCard" to "0", "restartCard" to "0", "changeCard" to "0"
    )

    private fun num(key: String) = plan.get(key).asInt

    /** The user reveals the hidden counts (once only, as the plan allows) and draws a card. */
    @Test
    fun drawAndRevealCards() {
        HomeKit.use(player)
        val activity = HomeKit.home()
        HomeKit.waitFor { HomeKit.page(activity) is MainCardHomeFragment }
        val page = HomeKit.page(activity)!!
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_pick_card) == "抽卡(1)" }
        assertTrue(HomeKit.text(page, R.id.tv_card_tips), HomeKit.text(page, R.id.tv_card_tips).startsWith("抽卡倒计时：00:"))
        assertEquals("", HomeKit.text(page, R.id.tv_yellow_card_number))

        HomeKit.click(page, R.id.tv_show_card)
        HomeKit.waitFor { HomeKit.text(page, R.id.tv_yellow_card_number) == "（2）" }
        HomeKit.click(page, R.id.tv_show_card)
        HomeKit.waitFor { ShadowToast.getTextOfLatestToast() == "查看次数已用完" }

        HomeKit.click(page, R.id.tv_pick_card)
        HomeKit.waitFor { page.childFragmentManager.findFragmentByTag("d_card_pickup") != null }
        val result = page.childFragmentManager.findFragmentByTag("d_card_pickup") as DialogFragment
        HomeKit.waitFor { result.dialog?.isShowing == true }
        assertEquals("黄卡：红卡减少一张", result.dialog!!.findViewById<TextView>(R.id.tv_card_desc).text.toString())
        HomeKit.waitFor { HomeKit.page(activity)?.view?.findViewById<TextView>(R.id.tv_pick_card)?.text == "暂无机会" }
        assertEquals(1, num("cardYellow"))
        assertEquals(0, num("pumpNum"))
    }

    /** The manager adds draw chances, resets the plan and changes the card counts. */
    @Test
    fun managerToolsAndCardCounts() {
        plan.addProperty("cardYellowInitial", 3)
        plan.addProperty("cardRedInitial", 0)
        HomeKit.use(manager)
        val activity = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(activity)?.view?.findViewById<View>(R.id.tv_action_add) != null }
        val page = HomeKit.page(activity)!!
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.tv_pick_card).visibility)

        HomeKit.click(page, R.id.tv_action_add)
        HomeKit.dialog().listView.performItemClick(null, 2, 2)
        HomeKit.waitFor { num("pumpNum") == 4 }

        HomeKit.click(page, R.id.tv_action_reset)
        HomeKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        HomeKit.waitFor { num("cardYellow") == 3 && page.item.cardYellow == 3 }

        HomeKit.click(page, R.id.tv_action_edit)
        val intent = shadowOf(activity).nextStartedActivity
        val edit = Robolectric.buildActivity(CardNumberResetActivity::class.java, intent).setup().get()
        assertEquals("3", edit.findViewById<TextView>(R.id.et_yellow_card).text.toString())
        edit.findViewById<View>(R.id.tv_red_card_number_add).performClick()
        edit.findViewById<View>(R.id.tv_red_card_number_add).performClick()
        edit.findViewById<View>(R.id.tv_yellow_card_number_reduce).performClick()
        edit.findViewById<View>(R.id.sw_hide_card_change_number).performClick()
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        HomeKit.waitFor { edit.isFinishing }
        assertEquals(2, num("cardRed"))
        assertEquals(2, num("cardYellow"))
        assertEquals("1", plan.get("changeCardLogShowFlag").asString)
        assertTrue(PlanRoutes.PLANS.containsKey(plan.get("planId").asString))
    }
}
