/*
 * Checks the profile editing screens against the fake backend. Each edit starts on the profile
 * screen, opens an editor or chooser, and the saved value is read back both from the backend
 * account and from the profile screen's text. Screens started for a result go through
 * ProfileKit.forResult, which launches the started intent and then hands the result back to the
 * caller. Because of that, the country chooser that opens an area chooser nests two of those
 * calls. The Compose pickers are queried through the empty compose rule, and the avatar test fakes
 * the gallery pick, the crop chooser and the cropped file to reach the upload.
 */
package com.peldevik.planB.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.profile.ProfileKit.account
import com.peldevik.planB.profile.ProfileKit.app
import com.peldevik.planB.profile.ProfileKit.clickText
import com.peldevik.planB.profile.ProfileKit.forResult
import com.peldevik.planB.profile.ProfileKit.launch
import com.peldevik.planB.profile.ProfileKit.pump
import com.peldevik.planB.profile.ProfileKit.waitToast
import com.peldevik.planB.ui.profile.AreaChooseActivity
import com.peldevik.planB.ui.profile.CountryChooseActivity
import com.peldevik.planB.ui.profile.GenderChooseActivity
import com.peldevik.planB.ui.profile.IdentitySetActivity
import com.peldevik.planB.ui.profile.NameActivity
import com.peldevik.planB.ui.profile.OrientationSetActivity
import com.peldevik.planB.ui.profile.ProfileModifyActivity
import com.peldevik.planB.ui.profile.VipIconSetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    /**
     * An empty compose rule attaches to the Compose activities the test builds itself, so the
     * picker screens launched with Robolectric can still be queried.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun ProfileModifyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eachFieldIsSavedThroughUserModify() {
        TestKit.signIn("旧名")
        val modify = launch(ProfileModifyActivity::class.java)
        assertEquals("旧名", modify.text(R.id.tv_user_name))
        assertEquals("男", modify.text(R.id.tv_user_gender))

        modify.findViewById<View>(R.id.ll_name).performClick()
        // A name containing a space is refused with a toast and the editor stays open; the second,
        // plain name is saved and closes it, and only then is the result handed back.
        forResult(modify, NameActivity::class.java) { name ->
            name.findViewById<EditText>(R.id.et_nick_name).setText("新 名")
            name.findViewById<View>(R.id.btn_save).performClick()
            waitToast("不能包含符号和空格")
            name.findViewById<EditText>(R.id.et_nick_name).setText("新名字")
            name.findViewById<View>(R.id.btn_save).performClick()
            pump { name.isFinishing }
        }
        assertEquals("新名字", account.get("userName").asString)
        assertEquals("新名字", modify.text(R.id.tv_user_name))

        modify.findViewById<View>(R.id.ll_gender).performClick()
        // Choosing female stores gender "2" on the account and shows 女 on the profile screen.
        forResult(modify, GenderChooseActivity::class.java) { gender ->
            gender.findViewById<View>(R.id.ll_gender_female).performClick()
            pump { gender.isFinishing }
        }
        assertEquals("2", account.get("gender").asString)
        assertEquals("女", modify.text(R.id.tv_user_gender))

        modify.findViewById<View>(R.id.ll_area).performClick()
        // The country chooser starts the area chooser for its own result; once the area is picked,
        // the country screen finishes and its result reaches the profile screen, giving both
        // country and area on the account.
        forResult(modify, CountryChooseActivity::class.java) { country ->
            clickText({ country.findViewById<RecyclerView>(R.id.recyclerView) }, "中国")
            forResult(country, AreaChooseActivity::class.java) { area ->
                clickText({ area.findViewById<RecyclerView>(R.id.recyclerView) }, "上海")
            }
            pump { country.isFinishing }
        }
        assertEquals("中国", account.get("country").asString)
        assertEquals("上海", account.get("area").asString)
        assertEquals("上海", modify.text(R.id.tv_user_area))

        modify.findViewById<View>(R.id.ll_age).performClick()
        // Confirming the date dialog unchanged saves its default, which the test expects to fall
        // in the current year minus 18.
        clickText({ ShadowDialog.getLatestDialog().window!!.decorView }, "确定")
        val year = Calendar.getInstance()[Calendar.YEAR] - 18
        pump { modify.text(R.id.tv_user_brith) == "${year}年" }
        // birth is stored as epoch milliseconds, and only its calendar year is compared.
        assertEquals(year, Calendar.getInstance().apply { timeInMillis = account.get("birth").asLong }[Calendar.YEAR])

        // Compose pickers: the last clickable nodes are the rows, in the order the screens list them
        for ((cls, rows, row, key, value) in listOf(
            Pick(IdentitySetActivity::class.java, 5, 3, "role", "1"),
            Pick(OrientationSetActivity::class.java, 5, 1, "sexOrientation", "2"),
            Pick(VipIconSetActivity::class.java, 2, 1, "vipLogo", "2"))) {
            val screen = Robolectric.buildActivity(cls).setup()
            // on the newest screen the bar's back button is topmost; the rows follow, top to bottom
            val nodes = compose.onAllNodes(hasClickAction())
            val all = nodes.fetchSemanticsNodes()
            // rootOf climbs parents to a tree's root; the largest root id is taken as the newest
            // screen's, so nodes of other trees are skipped.
            fun rootOf(n: SemanticsNode) = generateSequence(n) { it.parent }.last().id
            val newest = all.maxOf { rootOf(it) }
            val byTop = all.withIndex().filter { rootOf(it.value) == newest }.sortedBy { it.value.boundsInRoot.top }.map { it.index }
            // Counting from the bottom picks the row whatever sits above the rows. With the back
            // button and five rows, byTop has 6 entries, and 6 - 5 + 3 = 4 is zero-based row 3.
            nodes[byTop[byTop.size - rows + row]].performClick()
            pump {
                compose.mainClock.advanceTimeBy(100) // the screen's coroutines run on the compose clock
                // The wait ends only once the account holds the value and the screen has set
                // RESULT_OK.
                account.get(key)?.asString == value && shadowOf(screen.get()).resultCode == Activity.RESULT_OK
            }
            // Each picker is destroyed before the next one is built, so one picker screen is alive
            // per pass.
            screen.pause().stop().destroy()
        }
    }

    private data class Pick(val cls: Class<out Activity>, val rows: Int, val row: Int, val key: String, val value: String)

    @Test
    fun avatarIsPickedCroppedAndUploaded() {
        TestKit.signIn()
        val modify = launch(ProfileModifyActivity::class.java)
        // The user grants the storage permission the avatar pick asks for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        modify.findViewById<View>(R.id.ll_avatar).performClick()
        /**
         * Clicking the avatar row shows the photo source dialog under the tag d_photo_gallery; the
         * pump waits until it is attached before its gallery option is clicked.
         */
        pump { modify.supportFragmentManager.findFragmentByTag("d_photo_gallery") != null }
        (modify.supportFragmentManager.findFragmentByTag("d_photo_gallery") as DialogFragment)
            .dialog!!.findViewById<View>(R.id.tv_from_gallery).performClick()
        val pick = shadowOf(modify).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        /**
         * 600 arbitrary bytes act as the picked photo; the content resolver shadow serves them for
         * the photo URI, so the screen can read the pick.
         */
        val image = ByteArray(600) { (it * 7).toByte() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { image.inputStream() }
        shadowOf(modify).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))

        /**
         * The pick result leads to a crop request sent through a chooser. The test writes the same
         * bytes to avatarFile before answering RESULT_OK with no data, so the crop result has a
         * file to upload.
         */
        val crop = shadowOf(modify).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, crop.intent.action)
        // A done crop uploads the cropped file.
        modify.avatarFile.parentFile!!.mkdirs()
        modify.avatarFile.writeBytes(image)
        shadowOf(modify).receiveResult(crop.intent, Activity.RESULT_OK, null)
        /**
         * The upload is done once the account has headImg, and its value must hold the server's
         * head files path.
         */
        pump { account.has("headImg") }
        assertTrue(account.get("headImg").asString.contains("/server/files/head/"))
    }
}
