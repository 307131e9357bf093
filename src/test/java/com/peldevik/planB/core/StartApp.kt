/*
 * Launches the splash screen and keeps launching whatever activity the app starts, advancing the
 * main looper 100 ms per round. It stops once 3 s pass with no new start, or after 30 s overall.
 * It then takes the newest activity that is not finishing, with its showing dialogs, prints their
 * texts and draws them into one PNG. With a session the app must reach MainActivity; without one,
 * the splash must be showing the consent dialog.
 */
package com.peldevik.planB.core

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.peldevik.planB.TestKit
import com.peldevik.planB.ui.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * README's start command: starts the backend replacement, launches SplashActivity and follows the screens the
 * app starts until it settles, prints the activity on screen and its visible texts, and saves a screenshot
 * (target/start-screen.png, or -Dstart.png=...). -Dstart.session=true starts with a stored session.
 * Pictures need Robolectric's native graphics: -Drobolectric.graphicsMode=NATIVE (x86-64 hosts).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun start() {
        TestKit.backend()
        val session = System.getProperty("start.session") == "true"
        if (session) {
            TestKit.signIn()
            CoreKit.agreed()
        }
        var top: Activity = CoreKit.launch(SplashActivity::class.java)
        // Reset on every launch, so the quiet period is counted from the latest start.
        var settled = System.currentTimeMillis()
        val end = settled + 30_000
        while (System.currentTimeMillis() - settled < 3_000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val intent = shadowOf(app).nextStartedActivity
            // Only explicit intents are launched; one without a component is taken and dropped.
            if (intent?.component != null) {
                @Suppress("UNCHECKED_CAST")
                top = CoreKit.launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                settled = System.currentTimeMillis()
            }
            Thread.sleep(20)
        }
        // A splash that handed on is finishing, so the last live controller is the one on screen.
        val onScreen = CoreKit.controllers.map { it.get() }.lastOrNull { !it.isFinishing } ?: top
        // Dialogs with no owner activity are kept too.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity.let { o -> o == null || o == onScreen } }
        println("on screen: ${onScreen.javaClass.name}" + dialogs.joinToString("") { " + dialog ${it.javaClass.simpleName}" })
        for (t in CoreKit.texts(onScreen.window.decorView) + dialogs.flatMap { CoreKit.texts(it.window!!.decorView) }) println("  | $t")

        val png = File(System.getProperty("start.png") ?: "target/start-screen.png")
        png.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        png.outputStream().use { screenshot(onScreen, dialogs).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")

        if (session) assertTrue(onScreen.javaClass.simpleName == "MainActivity")
        else assertTrue(onScreen is SplashActivity && dialogs.isNotEmpty())
    }

    /** The activity's window with its dialogs drawn on top, centred over a dimmed screen. */
    private fun screenshot(activity: Activity, dialogs: List<Dialog>): Bitmap {
        val root = activity.window.decorView
        // At least 1 px each way, since createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (d in dialogs) {
            val v = d.window!!.decorView
            if (v.width == 0) {
                // A dialog not yet laid out gets 90% of the bitmap width and at most its height;
                // on a 1080-pixel-wide bitmap that is 972 px.
                v.measure(View.MeasureSpec.makeMeasureSpec(bitmap.width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.height, View.MeasureSpec.AT_MOST))
                v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            }
            // Each dialog dims everything drawn before it with semi-transparent black.
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // Centres the dialog: for 1080 px against 972 px the shift is 54 px. restore() then
            // clears it for the next dialog.
            canvas.translate((bitmap.width - v.width) / 2f, (bitmap.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
