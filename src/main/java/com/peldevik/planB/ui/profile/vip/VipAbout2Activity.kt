/*
 * Shows the VIP benefits screen, loads the purchasable VIP plans from the server, and runs an
 * Alipay payment for the plan the user picks. onCreate fills a static benefits list and calls
 * queryGoodsList, which fills up to three plan cards and wires their click listeners. The buy
 * button calls pay, which creates an order and hands its order string to aliPay. aliPay runs the
 * Alipay SDK off the main thread and posts the result to orderHandler. On success the handler
 * extracts the merchant order number, and queryPayResult polls the server for the final payment
 * status.
 */
package com.peldevik.planB.ui.profile.vip

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.ali.PayResult
import com.peldevik.planB.web.http.GoodsQueryRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.OrderRequest
import com.peldevik.planB.web.http.OrderService
import com.peldevik.planB.web.http.PayQueryRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VipAbout2Activity : AbsBaseActivity() {

    companion object {
        private const val TAG = "VipAbout2Activity"

        /**
         * Launched through the fragment so the result is delivered to that fragment's
         * onActivityResult; RESULT_OK is set only after the server confirms a successful payment
         * in queryPayResult.
         */
        fun start(fragment: Fragment, requestCode: Int = 0) {
            fragment.startActivityForResult(
                Intent(fragment.requireContext(), VipAbout2Activity::class.java),
                requestCode
            )
        }
    }

    /**
     * Index into the sorted goods list for the selected plan card (0, 1 or 2). It starts at 0 to
     * match the first card, which is left highlighted. Only the card click listeners change it,
     * and the buy button reads it.
     */
    private var timeSelected = 0

    /**
     * These are plan cards by position (index 0, 1, 2), not by what the server returns; their text
     * comes from the sorted goods list.
     */
    private var payYearTextView: View? = null
    private var payQuarterTextView: View? = null
    private var payMonthTextView: View? = null
    private var payAmountTextView: TextView? = null
    private var discountAmountTextView: TextView? = null
    private var buyVipTextView: TextView? = null

    /**
     * Bound to the main looper so the Alipay result posted from the IO thread in aliPay is handled
     * on the UI thread. Only messages with what == 0 are handled; any other value is ignored.
     */
    @SuppressLint("HandlerLeak")
    private val orderHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    // The cast relies on aliPay putting the Map returned by payV2 into msg.obj.
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    Log.d(TAG, "支付结果：$payResult")
                    //判断resultStatus 为9000则代表支付成功
                    if (payResult.resultStatus == "9000") {
                        //获取商家订单号
                        val json = JsonParser().parse(payResult.result) as JsonObject
                        // The SDK result string is JSON; the merchant order number nested under
                        // this key is the orderSeq that queryPayResult polls with.
                        val alipay = json.getAsJsonObject("alipay_trade_app_pay_response")
                        val tradeNo = alipay["out_trade_no"].asString
                        queryPayResult(tradeNo)
                    } else {
                        showTips(payResult.memo)
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_vip_about2

    /**
     * Views are looked up here and kept in fields because the coroutine in queryGoodsList fills
     * them in after the network call returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("会员中心")
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val vipBanners = arrayOf(
            VipBanner(
                icon = R.drawable.ic_introduce_vip,
                title = "会员标识",
                content = "专属的身份标识和会员标识"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_time,
                title = "在线时间",
                content = "显示管理/使用者最近上线时间"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_show,
                title = "时间计划-时间显示",
                content = "时间计划中可选多种方式显示或隐藏开锁剩余时间，增加不确定性"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_unlock,
                title = "临时开锁",
                content = "创建计划时可选限制次数或频率开锁，可以设置开锁需要抵押道具钥匙，如未按时重新上锁，道具钥匙消失"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_view,
                title = "卡牌计划-卡牌查看和惩罚",
                content = "卡牌计划中可选限制次数或频率查看卡组中剩余卡牌的数量，每次查看可以设置惩罚"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_card,
                title = "卡牌计划-卡牌显示",
                content = "卡牌计划中可选多种方式显示或隐藏卡组中剩余卡牌的数量，增加不确定性"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_up,
                title = "提高远程管理计划上限",
                content = "可管理计划数量由3个提高至30"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_check,
                title = "时间计划-时间查看",
                content = "时间计划中可选限制次数或频率查看开锁剩余时间，每次查看可以设置惩罚"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_max_time,
                title = "计划最长时间",
                content = "自由设置最长计划时间，达到时长计划自动结束，陌生人计划更有保障"
            ),
            VipBanner(
                icon = R.drawable.ic_introduce_exposure,
                title = "增加曝光",
                content = "对一个漂流锁计划提升100%曝光率"
            ),
        )
        recyclerView.adapter = VipAboutAdapter(vipBanners.toList())
        val tvVipDays = findViewById<TextView>(R.id.tv_vip_left_days)
        // A missing user counts as 0 days, which blanks the expiry text.
        val vipDays = UserManager.user?.vipDays ?: 0
        if (vipDays > 0) {
            tvVipDays.text = "VIP会员${vipDays}天过期"
        } else {
            tvVipDays.text = ""
        }

        payYearTextView = findViewById(R.id.view_1)
        payQuarterTextView = findViewById(R.id.view_2)
        // Only the second and third cards get the outline background, so the first card keeps the
        // layout's own background and appears selected, matching timeSelected = 0.
        payQuarterTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
        payMonthTextView = findViewById(R.id.view_3)
        payMonthTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
        payAmountTextView = findViewById(R.id.tv_pay_amount)
        discountAmountTextView = findViewById(R.id.tv_discount_amount)
        buyVipTextView = findViewById(R.id.tv_buy_vip)

        // The plan cards get their text and click listeners only after this request succeeds;
        // until then, tapping them or the buy button does nothing.
        queryGoodsList()
    }

    private fun queryGoodsList() {
        // The loading dialog is dismissed in finally, so it closes on success, on error and when
        // the coroutine is cancelled.
        val loading = showLoading()
        lifecycleScope.launch {
            try {
                val orderService = RetrofitManager.createService(RetrofitManager.URL, OrderService::class.java)
                val request = GoodsQueryRequest()
                val rsp = orderService.queryGoodsList(request)
                if (rsp.status == HTTP_SUCCESS_CODE) {
                    // Sorted ascending by sort, so the lowest sort value lands on the first card
                    // and is the default selection.
                    val goodsWrappers = rsp.data.sortedBy { it.sort }
                    // Cards are hidden from the end: with 2 goods the third card is gone, and with
                    // 1 good the second and third are gone. With more than 3 goods, only the first
                    // three are shown. An empty list makes goodsWrappers[0] throw, which the catch
                    // below turns into a tip and closes the screen.
                    if (goodsWrappers.size == 2) {
                        payMonthTextView?.visibility = View.GONE
                    }
                    if (goodsWrappers.size == 1) {
                        payQuarterTextView?.visibility = View.GONE
                        payMonthTextView?.visibility = View.GONE
                    }
                    // 默认选中第一个
                    val first = goodsWrappers[0]
                    payAmountTextView?.text = first.price.toString()
                    // The discount is computed in BigDecimal from the first plan, e.g.
                    // originalPrice 30 and price 18 give "已优惠12元" (the trailing decimals depend on
                    // the price type).
                    val discount = BigDecimal
                        .valueOf(first.originalPrice).subtract(BigDecimal
                            .valueOf(first.price))
                    discountAmountTextView?.text = "已优惠${discount}元"
                    buyVipTextView?.text = "开通${first.subject}"

                    // Fills each visible card with subject, price and struck-through original
                    // price. Indices beyond 2 have no card and are skipped.
                    for (i in goodsWrappers.indices) {
                        val goodsWrapper = goodsWrappers[i]
                        if (i == 0) {
                            payYearTextView?.findViewById<TextView>(R.id.tv_subject)?.text =
                                goodsWrapper.subject
                            payYearTextView?.findViewById<TextView>(R.id.tv_amount)?.text =
                                goodsWrapper.price.toString()
                            val originTextView = payYearTextView?.findViewById<TextView>(R.id.tv_origin_amount)
                            // Assigning flags replaces the paint's previous flags, so
                            // anti-aliasing is set again alongside the strike-through.
                            originTextView?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                            originTextView?.text = goodsWrapper.originalPrice.toString()
                        } else if (i == 1) {
                            payQuarterTextView?.findViewById<TextView>(R.id.tv_subject)?.text =
                                goodsWrapper.subject
                            payQuarterTextView?.findViewById<TextView>(R.id.tv_amount)?.text =
                                goodsWrapper.price.toString()
                            val originTextView = payQuarterTextView?.findViewById<TextView>(R.id.tv_origin_amount)
                            originTextView?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                            originTextView?.text = goodsWrapper.originalPrice.toString()
                        } else if (i == 2) {
                            payMonthTextView?.findViewById<TextView>(R.id.tv_subject)?.text =
                                goodsWrapper.subject
                            payMonthTextView?.findViewById<TextView>(R.id.tv_amount)?.text =
                                goodsWrapper.price.toString()
                            val originTextView = payMonthTextView?.findViewById<TextView>(R.id.tv_origin_amount)
                            originTextView?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                            originTextView?.text = goodsWrapper.originalPrice.toString()
                        }
                    }
                    // Each card listener sets timeSelected to its own index, highlights itself,
                    // outlines the other two cards and refreshes the price, discount and button
                    // text. Hidden cards are GONE and cannot be clicked, so the index always
                    // exists in goodsWrappers.
                    payYearTextView?.setOnClickListener {
                        timeSelected = 0
                        val goodsWrapper = goodsWrappers[timeSelected]
                        payYearTextView?.setBackgroundResource(R.drawable.rectangle_solid_fdf3d9_r8)
                        payQuarterTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
                        payMonthTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
                        payAmountTextView?.text = goodsWrapper.price.toString()
                        discountAmountTextView?.text =
                            "已优惠${goodsWrapper.originalPrice - goodsWrapper.price}元"
                        buyVipTextView?.text = "开通${goodsWrapper.subject}"
                    }
                    payQuarterTextView?.setOnClickListener {
                        timeSelected = 1
                        val goodsWrapper = goodsWrappers[timeSelected]
                        payYearTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
                        payQuarterTextView?.setBackgroundResource(R.drawable.rectangle_solid_fdf3d9_r8)
                        payMonthTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
                        payAmountTextView?.text = goodsWrapper.price.toString()
                        discountAmountTextView?.text =
                            "已优惠${goodsWrapper.originalPrice - goodsWrapper.price}元"
                        buyVipTextView?.text = "开通${goodsWrapper.subject}"
                    }
                    payMonthTextView?.setOnClickListener {
                        timeSelected = 2
                        val goodsWrapper = goodsWrappers[timeSelected]
                        payYearTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
                        payQuarterTextView?.setBackgroundResource(R.drawable.shape_rectangle_stroke_d5d5d5_r8)
                        payMonthTextView?.setBackgroundResource(R.drawable.rectangle_solid_fdf3d9_r8)
                        payAmountTextView?.text = goodsWrapper.price.toString()
                        discountAmountTextView?.text =
                            "已优惠${goodsWrapper.originalPrice - goodsWrapper.price}元"
                        buyVipTextView?.text = "开通${goodsWrapper.subject}"
                    }
                    // timeSelected is read at click time, so the order is placed for whichever
                    // card was tapped last.
                    buyVipTextView?.setOnClickListener {
                        pay(goodsWrappers[timeSelected].subjectCode)
                    }
                } else {
                    showTips(rsp.message ?: "未知错误")
                    // Without a goods list there is nothing to buy, so the screen closes after
                    // showing the message.
                    finish()
                }
            } catch (e: Exception) {
                showTips(httpErrorToDesc(e))
                finish()
            } finally {
                loading.dismiss()
            }
        }
    }

    /**
     * Polls the server for the final status of the order identified by orderSeq, the out_trade_no
     * taken from the Alipay result.
     */
    private fun queryPayResult(orderSeq: String) {
        val loading = showLoading()
        lifecycleScope.launch {
            try {
                val orderService = RetrofitManager.createService(RetrofitManager.URL, OrderService::class.java)
                val request = PayQueryRequest(orderSeq)
                // 待支付时每 3 秒请求一次，最多 3 次
                for (i in 0..2) {
                    // Only status 0 waits 3 s before the next attempt. A non-success response,
                    // null data or any other status retries immediately. With three pending
                    // replies the user waits about 9 s, because the delay also runs after the last
                    // attempt, before "支付结果未知" is shown.
                    val rsp = orderService.queryPayResult(request)
                    if (rsp.status == HTTP_SUCCESS_CODE) {
                        val status = rsp.data?.status
                        if (status == -1) {
                            // 支付失败
                            showTips(rsp.message ?: "支付失败")
                            return@launch
                        } else if (status == 1) {
                            // 支付成功
                            setResult(RESULT_OK)
                            showTips("支付成功")
                            return@launch
                        } else if (status == 0) {
                            delay(3000)
                        }
                    }
                }
                // This is reached when all three attempts end without status -1 or 1.
                showTips("支付结果未知")
            } catch (e: Exception) {
                showTips(httpErrorToDesc(e))
            } finally {
                loading.dismiss()
            }
        }
    }

    /**
     * Creates a server order for the given goods code and passes the returned order string to
     * Alipay. Unlike the query methods, no loading dialog is shown, and failures only show a tip.
     */
    private fun pay(goodsCode: String) {
        lifecycleScope.launch {
            try {
                val orderService = RetrofitManager.createService(RetrofitManager.URL, OrderService::class.java)
                // A missing user is sent as an empty userId.
                val request = OrderRequest(goodsCode, UserManager.user?.userId ?: "")
                val rsp = orderService.send(request)
                if (rsp.status == HTTP_SUCCESS_CODE) {
                    // orderInfo 传给支付宝 payV2 方法
                    aliPay(rsp.data)
                } else {
                    showTips(rsp.message ?: "未知错误")
                }
            } catch (e: Exception) {
                showTips(httpErrorToDesc(e))
            }
        }
    }

    /**
     * payV2 blocks until the user leaves the Alipay flow, so it runs on Dispatchers.IO. Passing
     * true lets the SDK show its own loading indicator. The result map is handed back to the UI
     * thread through orderHandler instead of being returned.
     */
    private suspend fun aliPay(orderInfo: String) = withContext(Dispatchers.IO) {
        val map: Map<String, String> = PayTask(this@VipAbout2Activity).payV2(orderInfo, true)
        val aliPayMessage = Message()
        aliPayMessage.what = 0
        aliPayMessage.obj = map
        // what = 0 is the only code orderHandler acts on, so it must match the branch in
        // handleMessage.
        orderHandler.sendMessage(aliPayMessage)
    }
}
