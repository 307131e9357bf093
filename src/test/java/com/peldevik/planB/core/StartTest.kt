/*
 * Runs the start-up paths through SplashActivity with the backend. consent() waits for the dialog
 * of the DialogFragment tagged d_show_pp. agreedStored() reads the same preference that
 * CoreKit.agreed writes, so a test can check whether agreeing was saved. The web-page test clicks
 * the consent text's links itself, then fetches the URL the WebView was given and checks the
 * server's reply.
 */
package com.peldevik.planB.core

import android.app.Activity
import android.app.Dialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import backend.Store
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.user.UserManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the launcher: consent, tips, session restore, the agreement and privacy pages. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        CoreKit.backend()
    }

    private fun consent(splash: Activity): Dialog {
        var d: Dialog? = null
        CoreKit.pump {
            // Null until the fragment is added and its dialog created, which is why this lookup
            // sits inside the pump.
            d = ((splash as FragmentActivity).supportFragmentManager.findFragmentByTag("d_show_pp") as? DialogFragment)?.dialog
            d?.isShowing == true
        }
        return d!!
    }

    private fun agreedStored() = app.getSharedPreferences("s_PrivacyPolicyAgree", 0).getBoolean("k_PrivacyPolicyAgree", false)

    @Test
    fun firstStartAsksConsentDecliningClosesAgreeingGoesToLogin() {
        val splash = CoreKit.launch(SplashActivity::class.java)
        val first = consent(splash)
        assertTrue(first.findViewById<TextView>(R.id.tv_content).text.contains("《隐私政策》"))
        first.findViewById<View>(R.id.tv_disagree).performClick()
        // Declining finishes the splash and stores nothing, so the next launch asks again.
        CoreKit.pump { splash.isFinishing }
        assertFalse(agreedStored())

        val again = CoreKit.launch(SplashActivity::class.java)
        consent(again).findViewById<View>(R.id.tv_agree).performClick()
        CoreKit.next("LoginRegisterActivity")
        assertTrue(again.isFinishing)
        assertTrue(agreedStored())
        // the server's tips are kept for the plan screens
        assertTrue(app.getSharedPreferences("sp_plan_tips", 0).getString("plan_tips", "")!!.contains("\"CTP_B_3\""))
        // consent is asked once
        CoreKit.launch(SplashActivity::class.java)
        // With consent stored, no dialog appears and the splash goes straight to login.
        CoreKit.next("LoginRegisterActivity")
    }

    @Test
    fun storedSessionGoesToMainShellAndUnknownUserToLogin() {
        // signIn leaves a token and user in UserManager as a stored session would.
        val user = TestKit.signIn()
        CoreKit.agreed()
        CoreKit.launch(SplashActivity::class.java)
        CoreKit.next("MainActivity")
        assertEquals(user.userId, UserManager.user!!.userId)

        // the account is gone on the server: the stored session is dropped
        Store.USERS.remove(user.userId)
        CoreKit.launch(SplashActivity::class.java)
        CoreKit.next("LoginRegisterActivity")
        assertEquals("", UserManager.token)
        assertEquals(null, UserManager.user)
    }

    @Test
    fun agreementAndPrivacyPagesLoadInWebView() {
        val content = consent(CoreKit.launch(SplashActivity::class.java)).findViewById<TextView>(R.id.tv_content)
        val text = content.text as Spanned
        // Sorted by position in the text, so zip pairs the first link with the user agreement
        // title and the second with the privacy policy title.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        for ((link, title) in links.zip(listOf("用户协议", "隐私政策"))) {
            link.onClick(content)
            val page = CoreKit.next("WebViewActivity")
            val url = shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl
            val html = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
            // The URL is the failure message, naming the page whose heading was missing.
            assertTrue(url, html.contains("<h2>$title</h2>"))
        }
    }
}
