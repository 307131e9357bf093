package com.peldevik.planB.core

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.peldevik.planB.TestKit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import kotlinx.coroutines.async

/** Core tests' helpers: run the app's screens one after another as the launcher would. */
object CoreKit {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    val controllers = mutableListOf<ActivityController<out Activity>>()

    /** Advances the main looper's clock (delayed posts run) until the condition holds. */
    fun pump(ms: Long = 10_000, condition: () -> Boolean) = TestKit.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        val c = Robolectric.buildActivity(cls, intent).setup()
        controllers += c
        return c.get()
    }

    /** Waits for the next activity the app starts and launches it (its class name in [expect], if given). */
    fun next(expect: String? = null, ms: Long = 10_000): Activity {
        var intent: Intent? = null
        pump(ms) { intent = shadowOf(app).nextStartedActivity; intent != null }
        val name = intent!!.component!!.className
        if (expect != null) check(name.endsWith(expect)) { "started $name, expected $expect" }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(name) as Class<Activity>, intent!!)
    }

    /** The texts of the visible TextViews under [v], in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun backend() = TestKit.backend()

    /** The user has agreed to the privacy policy before (the consent dialog is not shown again). */
    fun agreed() = app.getSharedPreferences("s_PrivacyPolicyAgree", 0).edit().putBoolean("k_PrivacyPolicyAgree", true).commit()

    fun phone() = "136" + System.nanoTime().toString().takeLast(8)
}

/** Runs a suspend call of the app's services to its end (Retrofit hands its result to the main looper). */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    val result = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.Unconfined) { block() }
    TestKit.waitUntil { result.isCompleted }
    return result.getCompleted()
}
