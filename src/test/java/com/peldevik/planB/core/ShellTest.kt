/*
 * Starts MainActivity with a signed-in session and stored consent, then checks navigation by which
 * fragment is showing. The tabs are fragments shown and hidden in one fragment manager, so shown()
 * names the added, non-hidden ones. The recreate test follows the controller across recreation and
 * counts fragments to catch duplicates. The last test reads the setup screen's ViewModel through
 * the fragment in android.R.id.content.
 */
package com.peldevik.planB.core

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.profile.UserInfoSetActivity
import com.peldevik.planB.ui.profile.UserInfoSetViewModel
import com.peldevik.planB.utils.SectorMenuView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The main shell: the four tabs and the sector menu's four entries open their screens. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun fourTabsAndSectorMenuOpenTheirScreens() {
        TestKit.signIn()
        CoreKit.agreed()
        val main = CoreKit.launch(MainActivity::class.java)
        // singleOrNull yields null when none or more than one fragment is showing, so the pump
        // passes only when exactly the expected one is.
        fun shown(): String? = main.supportFragmentManager.fragments.singleOrNull { it.isAdded && !it.isHidden }?.javaClass?.simpleName
        CoreKit.pump { shown() == "MainFragment" }
        // The list ends on the home tab, so the menu part starts from MainFragment.
        for ((tab, screen) in listOf(
            R.id.navigation_friend to "DashConversationListFragment", R.id.navigation_discovery to "LetterContentFragment",
            R.id.navigation_profile to "ProfileFragment2", R.id.navigation_home to "MainFragment"
        )) {
            main.findViewById<View>(tab).performClick()
            CoreKit.pump { shown() == screen }
        }

        val menu = main.findViewById<SectorMenuView>(R.id.smv)
        // Index i is the entry's child position in the menu. The first three entries open
        // CreationActivity with create_type self, remote or random. The letter entry carries no
        // extra, so getStringExtra returns null and matches.
        for ((i, entry) in listOf("自锁" to "self", "远程锁" to "remote", "漂流锁" to "random", "匿名信" to null).withIndex()) {
            // The menu is reopened each round because a pick closes it.
            main.findViewById<View>(R.id.iv_action).performClick()
            CoreKit.pump { main.sectorMenuShow }
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fl_smv).visibility)
            val item = menu.getChildAt(i) as TextView
            assertEquals(entry.first, item.text.toString())
            item.performClick()
            val screen = CoreKit.next(if (entry.second == null) "WriteLetterActivity" else "CreationActivity")
            assertEquals(entry.second, screen.intent.getStringExtra("create_type"))
            CoreKit.pump { !main.sectorMenuShow }
            assertEquals(View.GONE, main.findViewById<View>(R.id.fl_smv).visibility)
        }
    }

    @Test
    fun recreatedShellTakesBackItsTabs() {
        TestKit.signIn()
        CoreKit.agreed()
        CoreKit.launch(MainActivity::class.java)
        val c = CoreKit.controllers.last()
        fun fragments() = (c.get() as MainActivity).supportFragmentManager.fragments
        fun shown() = fragments().filter { it.isAdded && !it.isHidden }.map { it.javaClass.simpleName }
        c.get().findViewById<View>(R.id.navigation_discovery).performClick()
        CoreKit.pump { shown() == listOf("LetterContentFragment") }
        // as on rotation: the restored tabs are taken back, none is added twice
        c.recreate()
        CoreKit.pump { shown() == listOf("LetterContentFragment") }
        c.get().findViewById<View>(R.id.navigation_friend).performClick()
        CoreKit.pump { shown() == listOf("DashConversationListFragment") }
        // Home, discovery and friend make one fragment per tab opened, so a tab added again on
        // restore would raise the count.
        assertEquals(3, fragments().size)
    }

    /** First-run profile setup: a name typed before a rotation is still there after it. */
    @Test
    fun profileSetupKeepsTheTypedNameOnRecreation() {
        TestKit.signIn()
        val setup = Robolectric.buildActivity(UserInfoSetActivity::class.java).setup()
        // Looked up anew after recreation, where the new fragment's provider returns the same
        // retained ViewModel.
        fun model() = ViewModelProvider(setup.get().supportFragmentManager.findFragmentById(android.R.id.content)!!)[UserInfoSetViewModel::class.java]
        model().nickname = "大明"
        setup.recreate()
        assertEquals("大明", model().nickname)
    }
}
