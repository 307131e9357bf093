/*
 * Covers joining a plan from the join screens by typing a share code, by scanning a QR code picked
 * from the gallery, and by switching to code input that must survive a rotation. Each join test
 * creates the plan as one user and then signs in another, so the screens act for the joiner.
 * Robolectric records started activities without starting them. Each next Intent is therefore
 * taken with next and launched by hand through the PlanScreensKit helpers. The QR case draws a
 * real QR image with ZXing so the app's decoder reads it from a file URI.
 */
package com.peldevik.planB.planscreens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.planscreens.PlanScreensKit.click
import com.peldevik.planB.planscreens.PlanScreensKit.content
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.plan
import com.peldevik.planB.planscreens.PlanScreensKit.str
import com.peldevik.planB.planscreens.PlanScreensKit.text
import com.peldevik.planB.planscreens.PlanScreensKit.toast
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.join.QrCodeScanActivity
import com.peldevik.planB.ui.join.ScanJoinFragment
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class JoinPlanTest {

    @Test
    fun viewsAPlanByItsCodeAndJoinsIt() {
        val creator = TestKit.signIn("计划主人")
        // A plan created in the participant role, so its detail screen waits for a manager and the
        // joiner ends up as managerId.
        val plan = plan(creator, role = "1", codeType = "1")
        val me = TestKit.signIn("管理者")
        val join = content(JoinFragment::class.java)

        // With the code field empty, tapping join only toasts.
        click(join, R.id.tv_join)
        assertEquals("请输入计划码", toast())

        // The spaces around the code check that the input is trimmed before the lookup.
        join.findViewById<EditText>(R.id.et_share_code).setText(" ${str(plan, "planShareCode")} ")
        click(join, R.id.tv_join)
        val detailIntent = next(join, TimeModeDetailActivity::class.java)
        // These extras tell the detail screen how it was reached; the scan path below sends 22 and
        // random instead.
        assertEquals(21, detailIntent.getIntExtra("extra_from", 0))
        assertEquals("remote", detailIntent.getStringExtra("create_type"))

        val detail = launch<Activity>(detailIntent)
        TestKit.waitUntil { text(detail, R.id.tv_plan_type).isNotEmpty() }
        assertEquals("计划类型：远程锁-时间计划（密码锁）", text(detail, R.id.tv_plan_type))
        assertEquals("计划状态：待管理者加入", text(detail, R.id.tv_plan_status))
        // planIntervalMin 3600 and planIntervalMax 7200 from PlanScreensKit.plan are seconds,
        // shown here as 0天1小时0分钟 and 0天2小时0分钟.
        assertEquals("随机时间：0天1小时0分钟-0天2小时0分钟", text(detail, R.id.tv_time_rang))
        assertEquals("加入", text(detail, R.id.tv_next))

        click(detail, R.id.tv_next)
        // Joining returns to MainActivity on tab_index 1, and the server records the joiner as the
        // plan's managerId.
        assertEquals(1, next(detail, MainActivity::class.java).getIntExtra("tab_index", 0))
        assertEquals(me.userId, str(plan, "managerId"))

        // A code nobody shared is the server's "not found"
        join.findViewById<EditText>(R.id.et_share_code).setText("S0")
        click(join, R.id.tv_join)
        // The not-found toast comes after the server reply, so it is polled, and only its prefix
        // is checked.
        TestKit.waitUntil { toast()?.startsWith("计划不存在") == true }
    }

    @Test
    fun joinsByAScannedQrCode() {
        val creator = TestKit.signIn("卡牌计划主人")
        // planType "1" with model "3" leads to the card-mode detail screen, and no plan tips are
        // stored, which the last assertion relies on.
        val plan = plan(creator, role = "2", codeType = "1", planType = "1", model = "3")
        TestKit.signIn("使用者")
        val host = content(ScanJoinFragment::class.java)

        click(host, R.id.tv_scan)
        // The scanner is started for a result, so its Intent is read from the for-result queue
        // rather than nextStartedActivity.
        val scanIntent = shadowOf(host).nextStartedActivityForResult
        assertEquals(QrCodeScanActivity::class.java.name, scanIntent.intent.component!!.className)
        val scanner = launch<QrCodeScanActivity>(scanIntent.intent)

        // The user picks a photo of the plan's QR code from the gallery
        click(scanner, R.id.iv_scan_from_gallery)
        val pick = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A file that is no picture (the decoder gives null, as on a device): the toast, the scanner stays
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val note = File.createTempFile("note", ".txt").apply { writeText("no picture") }
        // receiveResult delivers the pick as if the gallery returned it; the scanner must stay
        // open, since the second pick below goes to the same instance.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(note)))
        assertEquals("未发现图片中的二维码", toast())
        val photo = qrPng(str(plan, "planShareCode")!!)
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A decoded code finishes the scanner with RESULT_OK and the text under SCAN_RESULT.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val scanned = shadowOf(scanner).resultIntent
        assertEquals(str(plan, "planShareCode"), scanned.getStringExtra("SCAN_RESULT"))

        // Feeding the scanner's result back to the host makes it open the card detail screen for
        // the scanned code.
        shadowOf(host).receiveResult(scanIntent.intent, Activity.RESULT_OK, scanned)
        val detail = next(host, CardModeDetailActivity::class.java)
        assertEquals(str(plan, "planShareCode"), detail.getStringExtra("extra_card_create_share_code"))
        assertEquals("random", detail.getStringExtra("create_type"))
        assertEquals(22, detail.getIntExtra("extra_from", 0))
        // No plan tips stored yet: the display mode takes its own text
        val card = launch<Activity>(detail)
        TestKit.waitUntil { text(card, R.id.tv_plan_type).isNotEmpty() }
        assertEquals("显示方式：隐藏卡牌", text(card, R.id.tv_show_number))
    }

    @Test
    fun codeInputChosenOnTheScanScreenStaysOnRotation() {
        TestKit.signIn()
        // Keeping the controller lets recreate() rebuild this same activity as a rotation would.
        val c = Robolectric.buildActivity(FragmentContentActivity::class.java, Intent(PlanScreensKit.app, FragmentContentActivity::class.java)
            .putExtra("activity_content_class", ScanJoinFragment::class.java.name)).setup()
        click(c.get(), R.id.tv_input_code)
        c.recreate()
        // After re-creation the container still holds JoinFragment, not the ScanJoinFragment named
        // in the Intent extra.
        assertTrue(c.get().supportFragmentManager.findFragmentById(R.id.fl_fragment_content) is JoinFragment)
    }

    /**
     * Encodes text as a 240×240 QR matrix and writes it to a temp PNG file; a set module is drawn
     * as 0 (black) and every other pixel as 0xFFFFFF (white).
     */
    private fun qrPng(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return File.createTempFile("plan-qr", ".png").also { ImageIO.write(image, "png", it) }
    }
}
