/*
 * Tests the applicants screen of a drift plan. Two pending applications are placed in the backend,
 * and the manager opens the managed home tab, checks that the indicator is visible and opens
 * ApplyActivity. One screen instance rejects the first applicant and a fresh one accepts the
 * second. The test checks each application's status and that the plan's playerId becomes the
 * accepted user. With no Compose rule, the helpers read semantics nodes straight from the
 * activity's Compose view root and call their click actions directly.
 */
package com.peldevik.planB.home

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.LetterRoutes
import com.google.gson.JsonObject
import com.peldevik.planB.R
import com.peldevik.planB.ui.main.apply.ApplyActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicantsTest {

    /** The Compose screen's nodes, merged as the user sees them. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Applies pending snapshot state writes before the tree is read, so the nodes reflect the
        // latest state.
        Snapshot.sendApplyNotifications()
        // Depth-first list of the view and every view under it.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // The Compose host is found as the first view that implements ViewRootForTest; an activity
        // without one yields no nodes.
        val root = views(activity.window.decorView).firstNotNullOfOrNull { it as? ViewRootForTest } ?: return emptyList()
        root.view.requestLayout()
        // Flattens the semantics tree depth-first, starting from the root node.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node without a Text property gives an empty list.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    /** Clicks the clickable node [after] places after the first one showing [text]. */
    private fun click(activity: Activity, text: String, after: Int = 0) {
        // Only nodes with an OnClick action count. The text must equal one of the node's texts,
        // and the click goes to the node after positions further on. If the match is at index 2
        // and after is 1, index 3 is clicked. When no node matches, the index is -1 and the lookup
        // throws.
        val clickable = nodes(activity).filter { it.config.contains(SemanticsActions.OnClick) }
        val at = clickable.indexOfFirst { text in texts(it) }
        clickable[at + after].config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Unlike click, a part of a node's text is enough here.
     */
    private fun shown(activity: Activity, text: String) = nodes(activity).any { n -> texts(n).any { it.contains(text) } }

    /** The manager of a drift plan rejects one applicant and accepts the other, who becomes the plan's user. */
    @Test
    fun acceptAndRejectApplicants() {
        val manager = HomeKit.account("管理者")
        val first = HomeKit.account("申请者一")
        val second = HomeKit.account("申请者二")
        val plan = HomeKit.plan("2", "0", manager, null, "planModel" to "3", "planInterval" to 7200, "createUserRole" to "2")
        // The application objects are kept, because the screen's updates are read back from them.
        val applications = listOf(first, second).map {
            JsonObject().apply {
                addProperty("planId", plan.get("planId").asString)
                addProperty("applicantUserId", it.get("userId").asString)
                addProperty("status", "0")
                addProperty("applyDate", System.currentTimeMillis())
            }.also { a -> LetterRoutes.APPLICATIONS.add(a) }
        }
        HomeKit.use(manager)
        val activity = HomeKit.home(1)
        HomeKit.waitFor { HomeKit.page(activity) != null }
        val page = HomeKit.page(activity)!!
        // With both applications at status "0", the indicator view must be visible.
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.iv_indicate).visibility)
        HomeKit.click(page, R.id.btn_action_2)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ApplyActivity::class.java.name, intent.component!!.className)

        // Each action finishes its screen, so every step builds a new ApplyActivity from the same
        // intent.
        val reject = Robolectric.buildActivity(ApplyActivity::class.java, intent).setup().get()
        HomeKit.waitFor { shown(reject, "申请者一") && shown(reject, "申请者二") }
        // Each row: message, accept, then the ✕ that rejects.
        click(reject, "accept", 1)
        HomeKit.waitFor { reject.isFinishing }
        // Rejecting stores status "4".
        assertEquals("4", applications[0].get("status").asString)

        val accept = Robolectric.buildActivity(ApplyActivity::class.java, intent).setup().get()
        HomeKit.waitFor { shown(accept, "申请者二") }
        // The rejected applicant no longer appears in the list.
        assertEquals(false, shown(accept, "申请者一"))
        click(accept, "accept")
        HomeKit.waitFor { accept.isFinishing }
        // Accepting stores status "3" and writes the applicant's id as the plan's playerId.
        assertEquals("3", applications[1].get("status").asString)
        assertEquals(second.get("userId").asString, plan.get("playerId").asString)
    }
}
