/*
 * Publishes an apk on the backend and launches the splash, which shows an update offer. Confirming
 * it downloads the file, writes it under the app's external files directory and starts an install
 * intent through the file provider. Two more cases follow on the same backend: a DownloadingDialog
 * given a digest that does not match, and an offer reply without link or md5.
 */
package com.peldevik.planB.core

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import backend.UserRoutes
import com.peldevik.planB.R
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.update.DownloadingDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** An update the server offers at start is downloaded, its md5 checked, and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun offeredUpdateDownloadsWithMd5Check() {
        CoreKit.backend()
        // A byte pattern that varies along the file, so a truncated or shifted download fails the
        // array comparison.
        val apk = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
        UserRoutes.publishApk("5000306", "planB-5.3.6.apk", apk)
        CoreKit.agreed()
        val splash = CoreKit.launch(SplashActivity::class.java)

        var offer: AlertDialog? = null
        // The latest dialog counts only once it is an AlertDialog that is showing.
        CoreKit.pump { offer = ShadowDialog.getLatestDialog() as? AlertDialog; offer?.isShowing == true }
        assertEquals("发现新版本，请立即更新", offer!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        offer!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var install: Intent? = null
        CoreKit.pump { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.peldevik.planB.fileProvider", install!!.data!!.authority)
        // Byte for byte the same as the published apk, under apk/ in the external files directory.
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "apk/planB-5.3.6.apk").readBytes())

        // a download that does not match its md5 is not installed
        val url = "http://api.example:8090/server/sys-manage/apk/planB-5.3.6.apk"
        val bad = DownloadingDialog(splash, url, "0".repeat(32))
        bad.show()
        // Waits for the failure text, then checks that no install screen was started.
        CoreKit.pump { bad.findViewById<TextView>(R.id.tv_download)?.text?.toString() == "下载失败，请稍后重试" }
        assertNull(shadowOf(app).nextStartedActivity)

        // an offer that lacks its link and md5 lets the start go on
        val bare = Backend.encrypt("{\"versionCode\":\"5000306\"}")
        // The offer's data is encrypted with Backend.encrypt and served as a code-0 reply.
        Backend.raw("/server/sys-manage/lastet-apk-info") { Backend.send(it, 200, "application/json", "{\"code\":0,\"data\":\"$bare\"}".toByteArray()) }
        CoreKit.launch(SplashActivity::class.java)
        CoreKit.next("LoginRegisterActivity")
    }
}
