/*
 * Runs the picture-lock join. The joiner photographs the padlock through the PlainCamera shadows,
 * uploads the photo, confirms, and the plan is locked with the code the server returns. Those
 * shadows make camera binding do nothing and write a drawn image on capture. The listed
 * androidx.camera packages are instrumented so the shadows can apply to them. The first launch
 * refuses the camera permission to check that the screen closes, and the second runs with it
 * granted.
 */
package com.peldevik.planB.planscreens

import android.Manifest
import android.app.AlertDialog as PlatformDialog
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import backend.PlanLockRoutes
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.planscreens.PlanScreensKit.app
import com.peldevik.planB.planscreens.PlanScreensKit.click
import com.peldevik.planB.planscreens.PlanScreensKit.launch
import com.peldevik.planB.planscreens.PlanScreensKit.next
import com.peldevik.planB.planscreens.PlanScreensKit.openByCode
import com.peldevik.planB.planscreens.PlanScreensKit.plan
import com.peldevik.planB.planscreens.PlanScreensKit.str
import com.peldevik.planB.planscreens.PlanScreensKit.toast
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [PlainCamera.ProviderCompanion::class, PlainCamera.Provider::class, PlainCamera.Capture::class, PlainCamera.Photo::class],
    instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.core"]
)
class PictureLockTest {

    @Test
    fun photographsTheCodeUploadsItAndLocksThePlanWithTheReturnedCode() {
        val manager = TestKit.signIn("管理者")
        val plan = plan(manager, role = "2", codeType = "2")
        val me = TestKit.signIn("使用者")
        val detail = openByCode(str(plan, "planShareCode")!!, TimeModeDetailActivity::class.java)
        assertEquals("计划类型：远程锁-时间计划（密码锁）", PlanScreensKit.text(detail, R.id.tv_plan_type))
        click(detail, R.id.tv_next)
        val intent = next(detail, PictureTakeActivity::class.java)

        // Without the camera permission the screen cannot work
        val refused = launch<PictureTakeActivity>(intent)
        // The denial is delivered by calling onRequestPermissionsResult directly, with -1 as the
        // denied result for CAMERA.
        refused.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("需要拍照权限", toast())
        assertTrue(refused.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val take = launch<PictureTakeActivity>(intent)
        val upload = take.findViewById<Button>(R.id.btn_upload_picture)
        // Upload stays disabled until a picture has been saved.
        assertFalse(upload.isEnabled)
        // PlainCamera draws one bar per digit of scene, so these four digits decide what the
        // capture writes.
        PlainCamera.scene = "4711"
        click(take, R.id.tv_take_picture)
        TestKit.waitUntil { upload.isEnabled }
        // The saved photo is named after the plan's share code in the app's external pictures
        // folder, and a non-empty file shows the capture wrote there.
        val photo = File(take.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "PB${str(plan, "planShareCode")}.jpg")
        assertTrue(photo.length() > 0)

        click(take, R.id.btn_upload_picture)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        next(take, MainActivity::class.java)
        val code = str(plan, "planCode")!!
        // The server keeps uploaded images under the code it returns, so the bytes stored under
        // planCode must equal the photo's.
        assertArrayEquals(photo.readBytes(), PlanLockRoutes.IMAGES[code])
        assertEquals(me.userId, str(plan, "playerId"))
        assertEquals("1", str(plan, "lockStatus"))
    }
}
