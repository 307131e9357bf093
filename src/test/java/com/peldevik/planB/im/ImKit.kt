package com.peldevik.planB.im

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.Store
import cn.com.landezo.im.ImHelper
import com.google.gson.JsonObject
import com.peldevik.planB.TestKit
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the IM tests share: peers on the backend, IM sessions, the texts a view shows. */
object ImKit {
    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper, its clock advancing (delayed posts and animations run), until the condition holds. */
    fun waitFor(ms: Long = 10_000, condition: () -> Boolean) = TestKit.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /** An account on the backend that is not signed in on the app. */
    fun peer(name: String?, vipDays: Int = 0, vipLogo: Int = 0): JsonObject {
        TestKit.backend()
        val account = Store.newUser("139" + System.nanoTime().toString().takeLast(8), "pass1234")
        if (name != null) account.addProperty("userName", name)
        account.addProperty("vipDate", System.currentTimeMillis() + vipDays * 86_400_000L)
        account.addProperty("vipLogo", vipLogo)
        account.addProperty("bltFlag", "1")
        return account
    }

    /** The app signed in as [account] (a stored session), its IM client too. */
    fun signInAs(account: JsonObject) {
        UserManager.user = UserManager.gson.fromJson(Store.view(account), User::class.java)
        UserManager.token = Store.session(account)
        imLogin(account)
    }

    fun hx(account: JsonObject): String = account.getAsJsonObject("hxUser").get("account").asString

    fun id(account: JsonObject): String = account.get("userId").asString

    /** Logs the IM client in as MainActivity does. */
    fun imLogin(account: String, password: String) {
        ImHelper.init(app)
        var status: Int? = null
        ImHelper.login(account, password) { s, _ -> status = s }
        waitFor { status != null }
        check(status == 0) { "IM login $status" }
    }

    fun imLogin(account: JsonObject) = imLogin(hx(account), account.getAsJsonObject("hxUser").get("password").asString)

    fun imLogin(user: User) = imLogin(user.imUser!!.account, user.imUser!!.password)

    /** The texts of the visible text views under [view], laid out first (1080x1920). */
    fun texts(view: View): List<String> {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    /** The visible view under [view] that shows [text]. */
    fun withText(view: View, text: String): View {
        texts(view)
        fun find(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return find(view) ?: error("no view shows $text in ${texts(view)}")
    }
}
