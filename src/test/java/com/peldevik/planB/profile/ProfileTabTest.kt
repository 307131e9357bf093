/*
 * Tests the profile tab and the screens it opens. The tab is ProfileFragment2 hosted in
 * FragmentContentActivity, and the backend account is edited directly before each launch so that
 * the tab's fetch returns the prepared user. The tests cover the shown user and VIP state, a late
 * user-info reply after the tab is destroyed, prop key and VIP payments, shop links, paged notices
 * and tutorial pages. Payment outcomes come from the answer set on PayTask, and the After method
 * resets it so one test's answer does not carry into the next.
 */
package com.peldevik.planB.profile

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.fragment.app.DialogFragment
import backend.Backend
import backend.ProfileRoutes
import backend.Store
import com.alipay.sdk.app.PayTask
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.TestKit
import com.peldevik.planB.profile.ProfileKit.account
import com.peldevik.planB.profile.ProfileKit.app
import com.peldevik.planB.profile.ProfileKit.follow
import com.peldevik.planB.profile.ProfileKit.launch
import com.peldevik.planB.profile.ProfileKit.pump
import com.peldevik.planB.profile.ProfileKit.started
import com.peldevik.planB.profile.ProfileKit.waitToast
import com.peldevik.planB.ui.profile.ProfileFragment2
import com.peldevik.planB.ui.profile.course.CourseActivity
import com.peldevik.planB.ui.profile.course.CourseFourActivity
import com.peldevik.planB.ui.profile.course.CourseOneActivity
import com.peldevik.planB.ui.profile.notice.NoticeActivity
import com.peldevik.planB.ui.profile.vip.VipAbout2Activity
import com.peldevik.planB.user.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun unpaid() = PayTask.answerForTest("6001")

    /**
     * The fragment to host is passed to FragmentContentActivity by class name in the intent.
     */
    private fun profileTab(): FragmentContentActivity = launch(FragmentContentActivity::class.java,
        Intent(app, FragmentContentActivity::class.java).putExtra("activity_title", "我的")
            .putExtra("activity_content_class", ProfileFragment2::class.java.name))

    private fun FragmentContentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The tab shows the server's user: age from birth, VIP days until vipDate (none once it has passed). */
    @Test
    fun tabShowsTheServersUserAndVip() {
        TestKit.signIn("小明")
        // This is 30 days ahead at 86,400,000 ms per day, so UserManager's vipDays reads 30.
        val vipEnd = System.currentTimeMillis() + 30L * 86_400_000
        account.run {
            addProperty("vipDate", vipEnd); addProperty("vipLogo", 1)
            addProperty("userName", "大明"); addProperty("country", "中国"); addProperty("area", "上海")
            addProperty("noticeFlag", "1")
        }
        val tab = profileTab()
        // The tab first shows the signed-in name 小明, so waiting for 大明 waits for the server's
        // fetch to land.
        pump { tab.text(R.id.nameTextView) == "大明" }
        assertEquals("地区：上海", tab.text(R.id.cityTextView))
        assertEquals("ID：${UserManager.user!!.userCode}", tab.text(R.id.idTextView))
        assertTrue(tab.text(R.id.vipStatusTextView).startsWith("会员将于") && tab.text(R.id.vipStatusTextView).endsWith("到期"))
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.ll_admin_bar).visibility)
        assertEquals(View.VISIBLE, tab.findViewById<ImageView>(R.id.iv_vip_icon).visibility)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.tv_notice_indicate).visibility)
        assertEquals(30, UserManager.user!!.vipDays)
        val born = Instant.ofEpochMilli(account.get("birth").asLong).atZone(ZoneId.systemDefault()).toLocalDate()
        // The age is zero-padded to two digits: a user born 7 full years ago shows 年龄：07.
        assertEquals("年龄：%02d".format(Period.between(born, LocalDate.now()).years), tab.text(R.id.ageTextView))

        // With vipDate one second in the past, a fresh tab's fetch brings vipDays to 0 and hides
        // the VIP icon.
        account.addProperty("vipDate", System.currentTimeMillis() - 1000)
        val later = profileTab()
        pump { UserManager.user!!.vipDays == 0 }
        assertEquals(View.GONE, later.findViewById<ImageView>(R.id.iv_vip_icon).visibility)
    }

    /** A reply that comes after the tab has closed (slow network) updates the stored user; the closed tab is left alone. */
    @Test
    fun replyAfterTheTabClosesOnlyUpdatesTheUser() {
        TestKit.signIn("小明")
        val tab = Robolectric.buildActivity(FragmentContentActivity::class.java, Intent(app, FragmentContentActivity::class.java)
            .putExtra("activity_content_class", ProfileFragment2::class.java.name)).setup()
        pump { tab.get().text(R.id.nameTextView) == "小明" }
        account.addProperty("userName", "大明")
        // The reply to the next fetch (on resume) is held until the tab has closed.
        val reply = CountDownLatch(1)
        // The handler given for user-info blocks on the latch and then answers with the current
        // account view, so the request made on resume stays open while the activity is taken down.
        Backend.post("/server/user-manage/user-info") { reply.await(); Store.view(Store.user(it.need("userId"))) }
        // pause then resume triggers the held fetch, and the tab is destroyed before the latch
        // opens.
        tab.pause().resume().pause().stop().destroy()
        reply.countDown()
        // The late reply must still update the stored user's name to 大明; the destroyed tab's views
        // are not checked.
        pump { UserManager.user!!.userName == "大明" }
    }

    @Test
    fun propKeysAreListedOrderedAndPaymentLeavesUserUnpaid() {
        TestKit.signIn()
        val tab = profileTab()
        tab.findViewById<View>(R.id.ll_prop_buy).performClick()
        // The buy list opens in an AlertDialog, whose first entry is one prop key at 6.0 out of
        // three entries.
        pump { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals("1把道具钥匙（¥6.0）", list.adapter.getItem(0))
        assertEquals(3, list.adapter.count)
        // Picking position 1 orders KEY_5; with the payment answer at cancel, the order stays at
        // status 0 and propNum stays at 0.
        list.performItemClick(list, 1, 1)
        waitToast("用户中途取消")
        val order = ProfileRoutes.ORDERS.values.single { it.get("userId").asString == UserManager.user!!.userId }
        assertEquals("KEY_5", order.get("subjectCode").asString)
        assertEquals(0, order.get("status").asInt)
        assertEquals(0, account.get("propNum").asInt)
    }

    @Test
    fun vipCentreListsGoodsAndAnUnpaidOrderStaysUnpaid() {
        TestKit.signIn()
        val vip = launch(VipAbout2Activity::class.java)
        // Goods arrive from the server, and the first card shows 年度会员 once they are loaded.
        pump { vip.findViewById<View>(R.id.view_1).findViewById<TextView>(R.id.tv_subject).text == "年度会员" }
        assertEquals("开通年度会员", vip.findViewById<TextView>(R.id.tv_buy_vip).text.toString())
        // Choosing the third card shows a pay amount of 12.0 and a 3.0 discount.
        vip.findViewById<View>(R.id.view_3).performClick()
        assertEquals("12.0", vip.findViewById<TextView>(R.id.tv_pay_amount).text.toString())
        assertEquals("已优惠3.0元", vip.findViewById<TextView>(R.id.tv_discount_amount).text.toString())
        // The cashier says paid; the server's order says unpaid, so nothing is granted.
        PayTask.answerForTest("9000")
        vip.findViewById<View>(R.id.tv_buy_vip).performClick()
        waitToast("支付结果未知")
        // Exactly one order exists for the user, with subject VIP_30; no days are granted and the
        // screen does not finish with RESULT_OK.
        val order = ProfileRoutes.ORDERS.values.single { it.get("userId").asString == UserManager.user!!.userId }
        assertEquals("VIP_30", order.get("subjectCode").asString)
        assertEquals(0, Store.view(account).get("vipDays").asInt)
        assertNotEquals(android.app.Activity.RESULT_OK, shadowOf(vip).resultCode)
    }

    @Test
    fun lockHardwareOpensTheShopPages() {
        TestKit.signIn()
        val tab = profileTab()
        for ((id, item) in listOf(R.id.tv_bluetooth_box_buy to "642907537467", R.id.tv_bluetooth_buy to "640409541504")) {
            // The sheet is gone after each pick, so every pass opens it again, and waits for it to
            // close before reading the started VIEW intent with the item id.
            tab.findViewById<View>(R.id.fl_device_buy).performClick()
            pump { tab.supportFragmentManager.findFragmentByTag("d_buy") != null }
            val sheet = tab.supportFragmentManager.findFragmentByTag("d_buy") as DialogFragment
            sheet.dialog!!.findViewById<View>(id).performClick()
            pump { tab.supportFragmentManager.findFragmentByTag("d_buy") == null }
            val intent = shadowOf(tab).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://item.taobao.com/item.htm?id=$item", intent.dataString)
        }
    }

    @Test
    fun noticesArePagedAndReadingClearsTheFlag() {
        TestKit.signIn()
        // Publishing twelve notices sets the account's noticeFlag to 1, and together with 欢迎使用
        // they fill more than one page.
        for (i in 1..12) ProfileRoutes.publishNotice("公告第${i}号", "内容$i")
        assertEquals("1", account.get("noticeFlag").asString)
        val tab = profileTab()
        tab.findViewById<View>(R.id.ll_announcement).performClick()
        follow(tab, NoticeActivity::class.java)
        pump { compose.onAllNodes(hasText("公告第12号")).fetchSemanticsNodes().isNotEmpty() }
        // the oldest notices are on the second page
        pump { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("欢迎使用")) }.isSuccess }
        compose.onNodeWithText("欢迎使用").assertExists()
        // Opening the notices resets noticeFlag to 0 on the account.
        assertEquals("0", account.get("noticeFlag").asString)
    }

    @Test
    fun tutorialsOpenEachPage() {
        TestKit.signIn()
        val tab = profileTab()
        tab.findViewById<View>(R.id.tv_profile_course).performClick()
        val course = follow(tab, CourseActivity::class.java)
        // Help 1 is launched to show its page opens, while help 4 is only checked as the started
        // intent.
        course.findViewById<View>(R.id.tv_help_1).performClick()
        follow(course, CourseOneActivity::class.java)
        course.findViewById<View>(R.id.tv_help_4).performClick()
        started(course, CourseFourActivity::class.java)
    }
}
