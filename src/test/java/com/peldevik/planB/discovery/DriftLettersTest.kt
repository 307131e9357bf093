/*
 * Drives the letter-discovery screen, LetterContentFragment hosted in FragmentContentActivity,
 * under Robolectric against the in-process backend routes, and checks what each card on the
 * floating stack sends back. The first test seeds a plan and an anonymous letter from one user. It
 * then signs in a second user with an IM session and a bound lock, and works down the stack: it
 * applies to the plan through the lock selector, replies to the letter through
 * AnonymousInputActivity, then answers a questionnaire. The second test answers the card under the
 * top one before the top card, checking that each card submits only its own choice. Both set host
 * before any card matcher runs, and step the main looper through waitIdle between actions.
 */
package com.peldevik.planB.discovery

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.LetterRoutes
import backend.LockRoutes
import backend.PlanRoutes
import backend.Store
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import cn.com.landezo.im.ImHelper
import com.hyphenate.chat.EMClient
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.mainFloat.AnonymousInputActivity
import com.peldevik.planB.ui.letter.LetterContentFragment
import com.peldevik.planB.ui.profile.bluetooth.lock.BLUETOOTH_LOCK_TYPE_M3
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Runs every test on a fixed 411dp by 891dp configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DriftLettersTest {
    /**
     * The empty rule launches no activity; each test builds its own activities, and the rule then
     * queries their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by each test before any card matcher is evaluated; onCard reads it inside the matcher
     * body, not when the matcher is built.
     */
    private lateinit var host: FragmentContentActivity

    /**
     * Each poll moves the main looper clock on by 200 ms, runs what fell due, then checks the
     * condition, with 30_000 passed as the limit to TestKit.waitUntil.
     */
    private fun waitIdle(condition: () -> Boolean) = TestKit.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }

    /** Nodes on the card [below] places under the top of the stack (the last item). */
    private fun onCard(below: Int) = SemanticsMatcher("on the card $below under the top") { node ->
        val list = host.findViewById<RecyclerView>(R.id.rv_float)
        // The last adapter position is the top card, so the position is itemCount - 1 - below;
        // with 5 cards and below 1 that is position 3. A node matches only when its Compose root
        // view's parent is that holder's itemView.
        val top = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1 - below)?.itemView
        (node.root as? ViewRootForTest)?.view?.parent === top
    }

    /**
     * Built once at construction; host is read only when a node is matched, so this works before
     * any test has set host.
     */
    private val onTop = onCard(0)

    /**
     * Requires the text and the top card together, so the same text on a card lower in the stack
     * is not matched.
     */
    private fun onTopCard(text: String) = compose.onNode(hasText(text) and onTop)

    /** Asks Compose only once cards are set: a query that finds no card waits seconds before it fails. */
    private fun topCardShows(text: String) = host.findViewById<RecyclerView>(R.id.rv_float).adapter != null &&
        runCatching { onTopCard(text).assertExists() }.isSuccess

    @Test
    fun drawApplyReplyAndAnswer() {
        // Signed in first so the plan and the letter belong to this user; the later signIn makes
        // the screen act as the second user, whose id the application must carry.
        val creator = TestKit.signIn("寄信人")
        val plan = JsonObject().apply {
            // The share code is derived from the new id: an id of 42 gives "SC42".
            addProperty("planId", Store.newId())
            addProperty("planShareCode", "SC" + get("planId").asString)
            addProperty("planType", "2")
            addProperty("planModel", "3")
            addProperty("createUser", creator.userId)
            addProperty("createUserRole", "2")
            addProperty("planIntervalMin", 3600)
            addProperty("planIntervalMax", 7200)
        }
        // Put straight into the plan map so the discovery screen can offer it as a card.
        PlanRoutes.PLANS[plan.get("planId").asString] = plan
        // The returned object is the one the backend later gives a "replies" array, which the
        // reply step reads.
        val letter = LetterRoutes.letter(LetterRoutes.ANONYMOUS, creator.userId, "有人在吗")
        val me = TestKit.signIn("漂流者")
        // The IM session MainActivity starts for a signed-in user.
        var imReady = false
        ImHelper.init(ApplicationProvider.getApplicationContext())
        // The callback runs on completion; only status 0 counts as ready, and the wait below
        // blocks until then so the reply can be sent over IM.
        ImHelper.login(me.imUser!!.account, me.imUser!!.password) { status, _ -> imReady = status == 0 }
        TestKit.waitUntil { imReady }
        val mac = "A4:C1:38:00:00:01"
        // The lock is made and then bound to the drifting user as an M3 lock, so the selector has
        // this lock to offer and its address reaches the application.
        LockRoutes.manufacture(mac)
        LockRoutes.bind(me.userId!!, mac, "我的锁", BLUETOOTH_LOCK_TYPE_M3)

        val intent = Intent(ApplicationProvider.getApplicationContext(), FragmentContentActivity::class.java)
            .putExtra("activity_title", "发现")
            .putExtra("activity_content_class", LetterContentFragment::class.java.name)
        // setup() takes the activity through create, start and resume, so the fragment starts
        // loading its cards.
        host = Robolectric.buildActivity(FragmentContentActivity::class.java, intent).setup().get()

        // The plan card is on top: applying asks for one of my locks first.
        waitIdle { topCardShows("申请加入") }
        onTopCard("申请加入").performClick()
        val letters = host.supportFragmentManager.findFragmentById(R.id.fl_fragment_content)!!
        // Looked up on each call, because the selector is shown asynchronously inside the letters
        // fragment's child fragment manager.
        val selector = { letters.childFragmentManager.findFragmentByTag("d_bottom_selector") as? BottomSheetDialogFragment }
        waitIdle { selector()?.dialog?.isShowing == true }
        // Confirms the selector, which offers the one bound lock.
        selector()!!.dialog!!.findViewById<View>(R.id.tv_ok).performClick()
        waitIdle { LetterRoutes.APPLICATIONS.any { it.get("applicantUserId").asString == me.userId } }
        // single also fails if this user sent more than one application.
        val apply = LetterRoutes.APPLICATIONS.single { it.get("applicantUserId").asString == me.userId }
        assertEquals(plan.get("planId").asString, apply.get("planId").asString)
        assertEquals(mac, apply.get("bltAddress").asString)

        // Then the anonymous letter: the reply is typed on its own screen, stored and sent by IM.
        waitIdle { topCardShows("有人在吗") }
        onTopCard("回复").performClick()
        // Robolectric records the started intent without launching it, so the test builds the
        // input screen itself and hands its result back to the host by hand.
        val ask = shadowOf(host).nextStartedActivityForResult
        assertEquals(AnonymousInputActivity::class.java.name, ask.intent.component!!.className)
        val input = Robolectric.buildActivity(AnonymousInputActivity::class.java, ask.intent).setup().get()
        input.findViewById<EditText>(R.id.et_input).setText("我在")
        input.findViewById<View>(R.id.tv_replay).performClick()
        // Delivers RESULT_OK with the input screen's result intent to the host, which then stores
        // the reply and sends it by IM.
        shadowOf(host).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(input).resultIntent)
        waitIdle { letter.has("replies") }
        assertEquals("我在", letter.getAsJsonArray("replies")[0].asJsonObject.get("msg").asString)
        // The creator's IM account names the conversation the reply was sent to; its last message
        // must carry the typed text.
        val hx = Store.user(creator.userId).getAsJsonObject("hxUser").get("account").asString
        val sent = EMClient.getInstance().chatManager().getConversation(hx).lastMessage
        assertEquals("我在", sent.body.message)

        // Then the server's questionnaire (several answers allowed): the chosen options' sort values go back.
        waitIdle { topCardShows("你用过哪些锁？") }
        // The toggleable nodes on the top card, in on-screen order; the indices below pick options
        // by that order.
        val boxes = compose.onAllNodes(isToggleable() and onTop)
        boxes[0].performClick() // 密码锁
        boxes[2].performClick() // 蓝牙锁
        onTopCard("提交").performClick()
        // Found by its text; single fails if the backend holds more than one letter with it.
        val questionnaire = LetterRoutes.LETTERS.values.single { it.get("msg").asString == "你用过哪些锁？" }
        waitIdle { questionnaire.has("answers") }
        // Ticking the first and third boxes must send their sort values joined by a comma, "1,3".
        assertEquals("1,3", questionnaire.getAsJsonArray("answers")[0].asJsonObject.get("deal").asString)
    }

    @Test
    fun topCardAnswersForItselfAfterTheOneUnderIt() {
        TestKit.signIn("答卷人")
        // Created before the other one and expected under it, so the second questionnaire is the
        // top card.
        val under = LetterRoutes.questionnaire("早起还是晚睡？", "0", "早起", "晚睡")
        val top = LetterRoutes.questionnaire("猫还是狗？", "0", "猫", "狗")
        val intent = Intent(ApplicationProvider.getApplicationContext(), FragmentContentActivity::class.java)
            .putExtra("activity_content_class", LetterContentFragment::class.java.name)
        host = Robolectric.buildActivity(FragmentContentActivity::class.java, intent).setup().get()
        waitIdle { topCardShows("猫还是狗？") }
        val cards = host.findViewById<RecyclerView>(R.id.rv_float).adapter!!
        // Kept so that each submit can be followed by the card count dropping by one.
        val count = cards.itemCount

        // The card under the top one is answered first; its submit must not take the top card's
        // choice with it.
        compose.onAllNodes(isToggleable() and onCard(1))[0].performClick() // 早起
        compose.onNode(hasText("提交") and onCard(1)).performClick()
        // Once the lower card is gone, the "猫还是狗？" card is still the top card, so onTop keeps
        // pointing at it.
        waitIdle { cards.itemCount == count - 1 }
        compose.onAllNodes(isToggleable() and onTop)[1].performClick() // 狗
        onTopCard("提交").performClick()
        waitIdle { cards.itemCount == count - 2 }
        // Option indices 0 and 1 were ticked, and their deal values come back as "1" and "2".
        assertEquals("1", under.getAsJsonArray("answers")[0].asJsonObject.get("deal").asString)
        assertEquals("2", top.getAsJsonArray("answers")[0].asJsonObject.get("deal").asString)
        // Removes both letters from the shared LETTERS map so that they are not left there for
        // later tests.
        listOf(under, top).forEach { LetterRoutes.LETTERS.remove(it.get("letterId").asString) }
    }
}
