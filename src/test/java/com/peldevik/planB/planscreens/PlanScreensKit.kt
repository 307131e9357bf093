/*
 * Shared helpers for the planscreens tests. They put plans straight into the in-process backend's
 * PlanRoutes.PLANS, launch screens from the Intents the app starts, and read views and toasts.
 * Robolectric only records a started activity, so a flow is a chain of click, next and launch.
 * next waits for the recorded Intent, and launch builds the activity from it. click idles the main
 * looper after each tap, and anything that waits on the backend is polled with TestKit.waitUntil.
 */
package com.peldevik.planB.planscreens

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import backend.PlanRoutes
import backend.Store
import com.google.gson.JsonObject
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.TestKit
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import com.peldevik.planB.user.User
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the planscreens tests share: a plan on the server, launching screens the way the app starts them. */
object PlanScreensKit {
    /**
     * A getter, so every use reads the Application of the test now running.
     */
    val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    /** A plan as the create routes keep it: [creator] created it in [role] ("1" participant, "2" manager). */
    fun plan(creator: User, role: String, codeType: String, planType: String = "2", model: String = "2"): JsonObject {
        val id = Store.newId()
        val plan = JsonObject().apply {
            addProperty("planId", id)
            // The share code is the new id prefixed with S, the form the join screens look up.
            addProperty("planShareCode", "S$id")
            addProperty("planType", planType)
            addProperty("planModel", model)
            addProperty("codeType", codeType)
            addProperty("createUser", creator.userId)
            addProperty("createUserRole", role)
            addProperty("createDate", System.currentTimeMillis())
            // The random-time range in seconds, which the time detail screen shows as 1 to 2
            // hours.
            addProperty("planIntervalMin", 3600)
            addProperty("planIntervalMax", 7200)
            addProperty("showType", "1")
            addProperty("showTimeType", "1")
            addProperty("status", "1")
        }
        // Stored as is, so the returned object is the one the routes change, and tests read joins
        // back from it with str.
        PlanRoutes.PLANS[id] = plan
        return plan
    }

    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun content(fragment: Class<*>): FragmentContentActivity = launch(
        Intent(app, FragmentContentActivity::class.java)
            .putExtra("activity_title", "加入锁").putExtra("activity_content_class", fragment.name)
    )

    /** The next screen the activity starts, waiting for the server's reply. */
    fun next(activity: Activity, cls: Class<*>): Intent {
        // Each poll takes one Intent off the activity's started queue; Intents for other classes
        // are consumed and dropped, and polling stops at the first match.
        var found: Intent? = null
        TestKit.waitUntil {
            val i = shadowOf(activity).nextStartedActivity
            if (i != null && i.component?.className == cls.name) found = i
            found != null
        }
        return found!!
    }

    /** The plan's detail screen as joining by its code opens it (AbsJoinFragment), loaded from the server. */
    fun openByCode(shareCode: String, cls: Class<out Activity>): Activity {
        val join = content(com.peldevik.planB.ui.join.JoinFragment::class.java)
        join.findViewById<android.widget.EditText>(com.peldevik.planB.R.id.et_share_code).setText(shareCode)
        click(join, com.peldevik.planB.R.id.tv_join)
        val detail = launch<Activity>(next(join, cls))
        // The detail screen fills tv_plan_type once the plan has loaded, so a non-empty type marks
        // the load as done.
        TestKit.waitUntil { text(detail, com.peldevik.planB.R.id.tv_plan_type).isNotEmpty() }
        return detail
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling runs what the click posted to the main looper before the caller checks views,
        // toasts or Intents.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The form texts, stored the way the start screen stores them (get-sys-tip). */
    fun tips(): JsonObject {
        // The request runs as a coroutine on MainScope and is polled until done, so the await
        // below returns at once.
        val reply = MainScope().async { RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java).getPlanTips() }
        TestKit.waitUntil { reply.isCompleted }
        val tips = runBlocking { reply.await() }.data!!.getAsJsonObject("tip20231228")
        // Only the nested tips object is stored, as JSON text under plan_tips in sp_plan_tips;
        // commit writes it before returning.
        app.getSharedPreferences("sp_plan_tips", 0).edit().putString("plan_tips", tips.toString()).commit()
        return tips
    }

    /** Sets a form's range slider, named by its title, to start..end. */
    fun SemanticsNodeInteractionsProvider.setRange(slider: String, start: Float, end: Float) {
        // The thumbs are the slider's children that have a SetProgress action, found after
        // scrolling the slider into view; the second takes end and the first takes start.
        val thumbs = onNodeWithContentDescription(slider).performScrollTo().onChildren()
            .filter(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        thumbs[1].performSemanticsAction(SemanticsActions.SetProgress) { it(end) }
        thumbs[0].performSemanticsAction(SemanticsActions.SetProgress) { it(start) }
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Null if no toast has been shown; each call reads only the latest toast.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun str(plan: JsonObject, key: String): String? = Store.str(plan, key)
}
