/*
 * Robolectric tests of the chat screen against the test backend and the IM client: history and
 * sending, staying open without storage permission, refusal for non-friends, and reporting and
 * deleting a friend from the menu. Each test creates peers with ImKit.peer and signs the app in
 * with TestKit.signIn. It links friends through ImRoutes.befriend and logs the IM client in before
 * opening ChartActivity with a conversation id and title. The IM session is released after each
 * test so the next one logs in afresh.
 */
package com.peldevik.planB.im

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import backend.ImRoutes
import cn.com.landezo.im.ImHelper
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.hyphenate.chat.EMClient
import com.hyphenate.easeui.modules.chat.EaseChatLayout
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.ui.letter.InformActivity
import com.peldevik.planB.ui.letter.friend.FriendDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * This runs before every test, so all of them start with these permissions granted; one test
     * denies one of them again.
     */
    @Before
    fun host() {
        // What MainActivity sets up before any chat opens, and the permissions the chat asks for.
        BigImageViewer.initialize(GlideImageLoader.with(ImKit.app))
        shadowOf(ImKit.app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Ends the IM session after each test so that no login carries over.
     */
    @After
    fun release() = ImHelper.release()

    /**
     * setup takes the activity through create, start and resume before the test goes on.
     */
    private fun open(peer: String, title: String): ChartActivity {
        val intent = Intent(ImKit.app, ChartActivity::class.java)
            .putExtra("conversation_id", peer).putExtra("activity_title", title)
        return Robolectric.buildActivity(ChartActivity::class.java, intent).setup().get()
    }

    /**
     * The chat fragment lives in the fl_chart container, and the !! fails the test if it is
     * absent.
     */
    private fun chat(activity: ChartActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fl_chart)!!

    /**
     * Waits until the latest dialog is a showing AlertDialog, then requires its message to match
     * exactly before returning it for a button click.
     */
    private fun alert(message: String): AlertDialog {
        ImKit.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        return dialog
    }

    @Test
    fun historyShowsAndSentMessageReachesThePeer() {
        val red = ImKit.peer("小红")
        val me = TestKit.signIn("小明")
        ImRoutes.befriend(me.userId!!, ImKit.id(red))
        // The peer logs in and sends first, so the history exists before the app's own IM login
        // replaces the single session.
        ImKit.imLogin(red)
        ImHelper.sendMessage("在吗", me.imUser!!.account)
        ImKit.imLogin(me)

        val activity = open(ImKit.hx(red), "小红")
        val layout = chat(activity).requireView().findViewById<EaseChatLayout>(R.id.layout_chat)
        ImKit.waitFor { ImKit.texts(layout).contains("在吗") }
        assertEquals("小红", activity.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())

        // The input field is found by walking the layout to the first EditText.
        input(layout)!!.setText("在的")
        (ImKit.withText(layout, "发送") as Button).performClick()
        ImKit.waitFor { ImKit.texts(layout).contains("在的") }

        // The peer's avatar opens the peer's profile.
        val row = ImKit.withText(layout, "在吗").parent as ViewGroup
        row.getChildAt(0).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(FriendDetailActivity::class.java.name, profile.component!!.className)
        assertEquals(ImKit.hx(red), profile.getStringExtra("friend_user_id"))

        // Signed in as the peer, the conversation holds both messages, the last one received.
        ImKit.imLogin(red)
        // After the login switches to the peer, the conversation is looked up by this account's IM
        // id.
        val theirs = EMClient.getInstance().chatManager().getConversation(me.imUser!!.account)
        assertEquals(listOf("在吗", "在的"), theirs.allMessages.map { it.body.message })
        assertEquals(me.imUser!!.account, theirs.lastMessage.userName)
    }

    /**
     * Depth-first search: returns v if it is an EditText, otherwise the first match among its
     * children in order, or null when there is none.
     */
    private fun input(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }

    @Test
    fun chatStaysOpenWithoutTheLegacyStoragePermission() {
        // From Android 13 the system reports WRITE_EXTERNAL_STORAGE denied, whatever the user does.
        shadowOf(ImKit.app as Application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val red = ImKit.peer("小红")
        val me = TestKit.signIn("小明")
        ImRoutes.befriend(me.userId!!, ImKit.id(red))
        ImKit.imLogin(me)
        val activity = open(ImKit.hx(red), "小红")
        // The system answers any request with the permissions' states.
        shadowOf(activity).lastRequestedPermission?.let { r ->
            activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                r.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray())
        }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun nonFriendIsRefused() {
        val stranger = ImKit.peer("路人")
        val me = TestKit.signIn("小明")
        ImKit.imLogin(me)
        val activity = open(ImKit.hx(stranger), "路人")
        // Without a befriend call the chat is refused. Confirming finishes the activity with
        // RESULT_OK and the peer's id as friend_id.
        alert("你已被对方删除好友").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ImKit.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(ImKit.hx(stranger), shadowOf(activity).resultIntent.getStringExtra("friend_id"))
    }

    @Test
    fun reportAndDeleteFriendFromTheMenu() {
        val red = ImKit.peer("小红")
        val me = TestKit.signIn("小明")
        ImRoutes.befriend(me.userId!!, ImKit.id(red))
        ImKit.imLogin(me)
        val activity = open(ImKit.hx(red), "小红")
        // Waits until the latest dialog is no longer showing before the menu is used.
        ImKit.waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }

        shadowOf(activity).clickMenuItem(R.id.menu_im_friend_inform)
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(InformActivity::class.java.name, report.component!!.className)
        assertEquals(ImKit.hx(red), report.getStringExtra("friend_id"))

        shadowOf(activity).clickMenuItem(R.id.menu_im_friend_remove)
        alert("确定要删除此好友？").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ImKit.waitFor { activity.isFinishing }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals(ImKit.hx(red), shadowOf(activity).resultIntent.getStringExtra("friend_id"))

        // The peer finds me gone from their friends: their chat with me is refused.
        ImKit.signInAs(red)
        open(me.imUser!!.account, "小明")
        alert("你已被对方删除好友")
    }
}
