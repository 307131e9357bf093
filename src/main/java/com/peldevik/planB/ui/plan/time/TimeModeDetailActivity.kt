/*
 * Shows a time plan's settings and supplies the create call and the plan name that the base detail
 * activity asks for. queryDetail reads a TimeCreateRequest from the "extra_plan" extra and wraps
 * it in a PlanDetail. createPlan later sends that same request through PlanService. init fills the
 * text views from the PlanDetail, and for the display-type label it prefers tip texts stored as
 * JSON in shared preferences. Only the first start overload supplies "extra_plan"; the id-based
 * overload does not.
 */
package com.peldevik.planB.ui.plan.time

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peldevik.planB.R
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.ui.plan.AbPlanDetailActivity
import com.peldevik.planB.ui.plan.PlanCreateResponse
import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

class TimeModeDetailActivity : AbPlanDetailActivity(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_time_mode_detail
    }
    /**
     * Set by queryDetail. createPlan dereferences it with !!, so it depends on queryDetail having
     * found an "extra_plan" extra.
     */
    var request: TimeCreateRequest? = null
    override fun queryDetail(): PlanDetail? {
        request = intent.getParcelableExtra("extra_plan")
        // With the id-based start overload no "extra_plan" extra exists, so this returns null.
        return if (request != null) {
            PlanDetail(request!!)
        } else {
            null
        }
    }
    override suspend fun createPlan(): PlanCreateResponse {
        return RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
            .doCreateTimePlan(request!!)
    }

    override fun init(detail: PlanDetail) {
        super.init(detail)
        setActivityTitle("时间计划详情")
        codeType = detail.codeType

        findViewById<TextView>(R.id.tv_time_rang).apply {
            // Equal bounds mean a fixed time; otherwise a random range is shown. Each bound is
            // null-defaulted to 0 and integer-divided by 60 before formatting, so 3690 becomes 61.
            // Two null bounds compare equal and show a fixed 0.
            text = if (detail.planIntervalMin == detail.planIntervalMax) {
                "固定时间：${toReadableTime((detail.planIntervalMin ?: 0) / 60)}"
            } else {
                "随机时间：${toReadableTime((detail.planIntervalMin ?: 0) / 60)}-${toReadableTime((detail.planIntervalMax ?: 0) / 60)}"
            }
        }

        val typeView = findViewById<TextView>(R.id.tv_time_show_type)
        val frequencyView = findViewById<TextView>(R.id.tv_time_show_frequency)
        val punishView = findViewById<TextView>(R.id.tv_time_show_punishment)
        val tipPreferences =
            getSharedPreferences("sp_plan_tips", MODE_PRIVATE)
        // When nothing is stored, the default "{}" parses to an empty object, so every tip lookup
        // below falls back to its built-in text.
        val tipString: String? = tipPreferences.getString("plan_tips", "{}")
        val tipJson: JsonObject = JsonParser().parse(tipString) as JsonObject

        typeView.apply {
            // Stored tip texts override the defaults when present
            val type = when (detail.showTimeType) {
                TYPE_TIMME_DETAIL -> {
                    tipJson.get("CTP_B_3")?.asString ?: "准确时间"
                }
                TYPE_TIMME_SUMMARY -> {
                    tipJson.get("CTP_B_4")?.asString ?: "大概时间"
                }
                // Hidden time also hides the frequency and punishment rows. The other branches
                // leave their visibility untouched. An unknown type yields an empty value after
                // the prefix.
                TYPE_TIMME_HIDE -> {
                    frequencyView.visibility = View.GONE
                    punishView.visibility = View.GONE
                    tipJson.get("CTP_B_5")?.asString ?: "隐藏时间"
                }
                else -> {
                    ""
                }
            }

            text = "显示方式：$type"
        }

        // For a limited frequency, the rate is integer-divided by 3600 before toDayHourTime, so
        // 7200 passes 2. A null count shows 0.
        frequencyView.text =
            "显示频率：${
            when (detail.showType) {
                AbsPlanFragment.TYPE_SHOW_ALWAYS -> {
                    "无限制"
                }
                AbsPlanFragment.TYPE_SHOW_LIMIT_FREQUENCY -> {
                    "限制频率（${toDayHourTime((detail.showTypeRate ?: 0) / 3600)}）"
                }

                AbsPlanFragment.TYPE_SHOW_LIMIT_COUNT -> {
                    "限制次数（${detail.showTypeTimes ?: 0}）次"
                }
                else -> {
                    ""
                }
            }
            }"


        // Only "1" and "0" map to a label; any other value, null included, leaves the text after
        // the prefix empty.
        val punish = when (detail.showPunish) {
            "1" -> {
                "开启"
            }
            "0" -> {
                "关闭"
            }
            else -> {
                ""
            }
        }

        punishView.text = "查看惩罚：$punish"

        // In these three admin rows, only the exact string "0" selects the first label. Any other
        // value, null included, selects the second.
        findViewById<TextView>(R.id.tv_admin_time_hide).apply {
            text = if (detail.hideCountDown == "0") {
                "隐藏时间：开启"
            } else {
                "隐藏时间：关闭"
            }
        }

        findViewById<TextView>(R.id.tv_admin_time_change).apply {
            text = if (detail.changeCountDown == "0") {
                "更改时间：开启"
            } else {
                "更改时间：关闭"
            }
        }

        findViewById<TextView>(R.id.tv_admin_time_pause).apply {
            text = if (detail.frozenCountDown == "0") {
                "暂停时间：开启"
            } else {
                "暂停时间：关闭"
            }
        }

    }

    override fun queryPlanName(): String {
        return "时间计划"
    }

    companion object {
        /**
         * String codes compared with detail.showTimeType in init.
         */
        val TYPE_TIMME_DETAIL: String = "1"
        val TYPE_TIMME_SUMMARY: String = "2"
        val TYPE_TIMME_HIDE: String = "3"

        private const val TAG = "TimeModeDetailActivity"

        /**
         * Carries the full request under "extra_plan", which queryDetail reads back and createPlan
         * later submits.
         */
        fun start(context: Context, createType: String, from: Int, planDetail: TimeCreateRequest, friendName: String?) {
            val intent = Intent(context, TimeModeDetailActivity::class.java)
            intent.putExtra("extra_plan", planDetail)
            intent.putExtra("create_type", createType)
            intent.putExtra("extra_from", from)
            intent.putExtra("friend_name", friendName)
            context.startActivity(intent)
        }

        /**
         * Passes identifiers and flags but no "extra_plan", so queryDetail returns null on this
         * path. isSimple and onlyShow default to false.
         */
        fun start(context: Context, planId: String?, shareCode: String?, createTye: String, from: Int, isSimple: Boolean = false, onlyShow: Boolean = false) {
            val intent = Intent(context, TimeModeDetailActivity::class.java)
            intent.putExtra("extra_plan_id", planId)
            intent.putExtra("extra_card_create_share_code", shareCode)
            intent.putExtra("create_type", createTye)
            intent.putExtra("extra_from", from)
            intent.putExtra("is_simple", isSimple)
            intent.putExtra("only_show", onlyShow)
            context.startActivity(intent)
        }
    }
}
