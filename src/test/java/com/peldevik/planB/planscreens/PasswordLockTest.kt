/*
 * Walks a joiner through the password-lock flow for a plan a manager created. The joiner gets a
 * random code, runs memory rounds of decoy codes and waits out the planets screen, and the join
 * then happens. The timed screens are passed by advancing main-looper time with idleFor. That is
 * 16 s for each decoy display and 46 s for the planets screen, a second past the times in the
 * comments. shownCodes and type read and fill the memory screens.
 */
package com.peldevik.planB.planscreens

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.planscreens.PlanScreensKit.click
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.openByCode
import com.peldevik.planB.planscreens.PlanScreensKit.plan
import com.peldevik.planB.planscreens.PlanScreensKit.str
import com.peldevik.planB.planscreens.PlanScreensKit.text
import com.peldevik.planB.ui.plan.RandomNumberActivity
import com.peldevik.planB.ui.plan.SoulPlanetActivity
import com.peldevik.planB.ui.plan.forget.CodeInputActivity
import com.peldevik.planB.ui.plan.forget.CodeShowActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordLockTest {

    @Test
    fun joinsWithAForgottenPasswordAndLocksThePlan() {
        val manager = TestKit.signIn("管理者")
        val plan = plan(manager, role = "2", codeType = "1")
        val me = TestKit.signIn("使用者")
        val detail = openByCode(str(plan, "planShareCode")!!, TimeModeDetailActivity::class.java)
        assertEquals("计划状态：待使用者加入", text(detail, R.id.tv_plan_status))
        click(detail, R.id.tv_next)

        // The code to set on the padlock, 4 or 5 distinct digits
        val random = launch<RandomNumberActivity>(next(detail, RandomNumberActivity::class.java))
        // The length toggle switches to a five-digit code, and the set size then checks that all
        // five digits differ.
        click(random, R.id.tv_plan_code_length_change)
        val code = text(random, R.id.tv_lock_number)
        assertEquals(5, code.toSet().size)
        click(random, R.id.tv_next)
        val showIntent = next(random, CodeShowActivity::class.java)
        assertEquals(code, showIntent.getStringExtra("plan_code"))

        // Four decoy codes for 15 s, then they must be recalled: a wrong recall shows them again, with one fewer needed
        val decoys = shownCodes(showIntent)
        val input = launch<CodeInputActivity>(next(decoys.first, CodeInputActivity::class.java))
        assertEquals("请输入刚才4组数字，至少正确3组", text(input, R.id.tv_input_tips))
        // Two recalls are right and "00000" is wrong, one short of the three needed, so the show
        // screen runs again with loop 2.
        type(input, decoys.second[0], "00000", decoys.second[2])
        click(input, R.id.tv_next)
        val again = next(input, CodeShowActivity::class.java)
        assertEquals(2, again.getIntExtra("loop", 0))

        val decoys2 = shownCodes(again)
        val input2 = launch<CodeInputActivity>(next(decoys2.first, CodeInputActivity::class.java))
        assertEquals("请输入刚才4组数字，至少正确2组", text(input2, R.id.tv_input_tips))
        // The second round needs two right; decoys 4 and 2 pass though typed out of order with the
        // third field empty, so order does not matter.
        type(input2, decoys2.second[3], decoys2.second[1], "")
        click(input2, R.id.tv_next)

        // The planets screen talks for 45 s, then the plan is joined and locked with the code
        val soul = launch<SoulPlanetActivity>(next(input2, SoulPlanetActivity::class.java))
        // The plan stays unjoined while the planets screen runs and is joined only after the 46 s
        // advance.
        assertNull(str(plan, "playerId"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        next(soul, MainActivity::class.java)
        assertEquals(me.userId, str(plan, "playerId"))
        assertEquals(code, str(plan, "planCode"))
        assertEquals("1", str(plan, "lockStatus"))
    }

    /**
     * Launches the show screen, reads its four codes, checks each has the plan code's length, then
     * advances past the display time; returns the screen, whose next Intent is the input screen,
     * with the codes.
     */
    private fun shownCodes(intent: android.content.Intent): Pair<Activity, List<String>> {
        val show = launch<CodeShowActivity>(intent)
        val codes = listOf(R.id.tv_code_1, R.id.tv_code_2, R.id.tv_code_3, R.id.tv_code_4).map { text(show, it) }
        assertTrue(codes.all { it.length == intent.getStringExtra("plan_code")!!.length })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        return show to codes
    }

    /**
     * Fills the three input fields in order; zip stops at the shorter list, so extra codes are
     * ignored and missing ones leave fields unchanged.
     */
    private fun type(input: Activity, vararg codes: String) {
        listOf(R.id.et_code_1, R.id.et_code_2, R.id.et_code_3).zip(codes)
            .forEach { (id, c) -> input.findViewById<EditText>(id).setText(c) }
    }
}
