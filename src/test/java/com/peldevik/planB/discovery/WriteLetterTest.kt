/*
 * Sends a letter through WriteLetterActivity against the backend routes, then finds it from
 * another account. An empty send must come back with the server's error toast while the screen
 * stays open. A filled send must close the screen and store exactly one letter with the author's
 * id. A second user then opens the discovery screen, and the letter's text must show among the
 * cards.
 */
package com.peldevik.planB.discovery

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.LetterRoutes
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.letter.LetterContentFragment
import com.peldevik.planB.ui.letter.WriteLetterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WriteLetterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun letterIsSentThenDrawnByAnotherUser() {
        val author = TestKit.signIn("写信人")
        val write = Robolectric.buildActivity(WriteLetterActivity::class.java).setup().get()
        val content = write.findViewById<EditText>(R.id.et_send_letter_content)
        val send = write.findViewById<android.view.View>(R.id.tv_send_letter)

        // An empty letter goes to the server as it is and is refused there; the screen stays.
        send.performClick()
        // The reply arrives asynchronously, so the test waits for a toast before reading its text.
        TestKit.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast carries the server's message together with its code, 20001.
        assertEquals("信件内容不能为空 (code 20001)", ShadowToast.getTextOfLatestToast())
        assertFalse(write.isFinishing)

        content.setText("今天的月亮很圆")
        send.performClick()
        // Finishing the screen is the success signal; the toast is read only after it.
        TestKit.waitUntil { write.isFinishing }
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        // Exactly one match: the refused empty send stored nothing and the filled send stored its
        // letter once.
        assertEquals(1, LetterRoutes.LETTERS.values.count {
            it.get("msg").asString == "今天的月亮很圆" && it.get("userId").asString == author.userId
        })

        // A different account opens the discovery screen, so the letter is drawn by someone other
        // than its author.
        TestKit.signIn("捡信人")
        val intent = Intent(ApplicationProvider.getApplicationContext(), FragmentContentActivity::class.java)
            .putExtra("activity_title", "发现")
            .putExtra("activity_content_class", LetterContentFragment::class.java.name)
        val host = Robolectric.buildActivity(FragmentContentActivity::class.java, intent).setup().get()
        // Compose is asked only once the cards are set: a query that finds no card waits seconds before it fails.
        TestKit.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            host.findViewById<RecyclerView>(R.id.rv_float).adapter != null && runCatching { compose.onAllNodes(hasText("今天的月亮很圆")).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)
        }
        // onNodeWithText also fails if the text shows on more than one node.
        compose.onNodeWithText("今天的月亮很圆").assertExists()
    }
}
