package com.peldevik.planB.profile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.Store
import com.google.gson.JsonObject
import com.peldevik.planB.TestKit
import com.peldevik.planB.user.UserManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/** Profile tests' helpers. */
object ProfileKit {
    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The signed-in user's account on the backend. */
    val account: JsonObject get() = Store.user(UserManager.user!!.userId)!!

    /** Runs the main looper, its clock moving on (delayed posts, snackbars), until the condition holds. */
    fun pump(ms: Long = 15_000, condition: () -> Boolean) = TestKit.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The next activity the app starts (its intent), checked against the expected class. */
    fun started(from: Activity, cls: Class<*>): Intent {
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        check(intent?.component?.className == cls.name) { "started ${intent?.component}, expected ${cls.name}" }
        return intent!!
    }

    /** Launches the activity the app started, with its intent. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T = launch(cls, started(from, cls))

    /** Opens the screen [from] started for a result; then hands its result back to [from], as the system does. */
    fun <T : Activity> forResult(from: Activity, cls: Class<T>, use: (T) -> Unit) {
        val intent = started(from, cls)
        val screen = launch(cls, intent)
        use(screen)
        shadowOf(from).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Clicks the view showing [text] under [root], once laid out. */
    fun clickText(root: () -> View, text: String) {
        pump { find(root(), text) != null }
        find(root(), text)!!.performClick()
    }

    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Runs a suspend call of the app's services on the main thread (where Retrofit answers) to its end. */
    fun <T> call(block: suspend () -> T): T {
        val result = MainScope().async { block() }
        pump { result.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return result.getCompleted()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = pump { toast() == text }
}
