/*
 * Shows the read-only detail screen for a card-mode plan and submits that plan when it is created.
 * The plan arrives as a CardCreateRequest intent extra. queryDetail stores it in request and wraps
 * it in a PlanDetail, and init turns that PlanDetail into label text. createPlan later sends the
 * same stored request to the server. The companion also holds a Monte Carlo draw simulation and a
 * duration formatter that need no activity instance.
 */
package com.peldevik.planB.ui.plan.card

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import java.util.Random

/**
 * Takes its lifecycle from AbPlanDetailActivity, which calls the overrides below. queryDetail must
 * run before init and before createPlan, because it is the only place request is assigned.
 */
class CardModeDetailActivity : AbPlanDetailActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "CardModeDetailActivity"
        const val EXTRA_CARD_CREATE_USER_NAME =
            "extra_card_create_user_name"
        const val EXTRA_CARD_CREATE_USER_AVATAR =
            "extra_card_create_user_avatar"
        const val EXTRA_CARD_CREATE_SHARE_CODE =
            "extra_card_create_share_code"

        /**
         * Starts the screen with a full plan object under "extra_plan". That is the only extra
         * queryDetail reads, so this overload is the one that gives the screen a plan to show and
         * submit.
         */
        fun start(
            context: Context,
            createTye: String,
            from: Int,
            planDetail: CardCreateRequest,
            friendName: String?
        ) {
            val intent = Intent(context, CardModeDetailActivity::class.java)
            intent.putExtra("extra_plan", planDetail)
            intent.putExtra("create_type", createTye)
            intent.putExtra("extra_from", from)
            intent.putExtra("friend_name", friendName)

            context.startActivity(intent)
        }

        const val EXTRA_PLAN_ID = "extra_plan_id"

        /**
         * Starts the screen from a plan id and share code instead of a plan object. It puts
         * nothing under "extra_plan", so queryDetail in this class returns null for intents built
         * here. onlyShow defaults to false.
         */
        fun start(
            context: Context,
            planId: String?,
            shareCode: String?,
            createTye: String,
            from: Int,
            onlyShow: Boolean = false
        ) {
            val intent = Intent(context, CardModeDetailActivity::class.java)
            intent.putExtra(EXTRA_PLAN_ID, planId)
            intent.putExtra(
                EXTRA_CARD_CREATE_SHARE_CODE,
                shareCode
            )
            intent.putExtra(
                "create_type",
                createTye
            )
            intent.putExtra(
                "extra_from",
                from
            )
            intent.putExtra(
                "only_show",
                onlyShow
            )
            context.startActivity(intent)
        }

        /**
         * Plays one random deck to the end and returns how many draws it took to pull unlockNeed
         * green cards. Each count is first drawn inside its inclusive min..max range. Disabled
         * colours start at zero, and their effects stay zero. If all counts reach zero while
         * unlocks are still needed, Random.nextInt(0) throws IllegalArgumentException, so the
         * caller must allow enough green cards.
         */
        fun simulation(
            cardRedMin: Int,
            cardRedMax: Int,
            cardYellowFlag: Boolean,
            cardYellowMin: Int,
            cardYellowMax: Int,
            cardYellowEffectMin: Int,
            cardYellowEffectMax: Int,
            cardBlueFlag: Boolean,
            cardBlueMin: Int,
            cardBlueMax: Int,
            cardBlueEffectMin: Int,
            cardBlueEffectMax: Int,
            cardPurpleFlag: Boolean,
            cardPurpleMin: Int,
            cardPurpleMax: Int,
            cardBlackFlag: Boolean,
            cardBlackMin: Int,
            cardBlackMax: Int,
            cardResetFlag: Boolean,
            cardResetMin: Int,
            cardResetMax: Int,
            cardGreenMin: Int,
            cardGreenMax: Int,
            unlockNeed: Int
        ): Int {

            // The working deck, which every draw changes. The locals red, yellow, blue, purple and
            // black keep the starting counts because the gray branch restores them.
            val d: MutableMap<String, Int> = mutableMapOf()

            var red = 0
            red = random(cardRedMin, cardRedMax)
            var yellow = 0
            var yellowEffect = 0
            if (cardYellowFlag) {
                yellow = random(cardYellowMin, cardYellowMax)
                yellowEffect = random(
                    cardYellowEffectMin, cardYellowEffectMax
                )
            }

            var blue = 0
            var blueEffect = 0
            if (cardBlueFlag) {
                blue = random(cardBlueMin, cardBlueMax)
                blueEffect = random(
                    cardBlueEffectMin,
                    cardBlueEffectMax
                )
            }

            var purple = 0
            if (cardPurpleFlag) {
                purple = random(cardPurpleMin, cardPurpleMax)
            }

            var black = 0
            if (cardBlackFlag) {
                black = random(cardBlackMin, cardBlackMax)
            }

            var gray = 0
            if (cardResetFlag) {
                gray = random(cardResetMin, cardResetMax)
            }

            var green = 0
            green = random(cardGreenMin, cardGreenMax)

            d["red"] = red
            d["yellow"] = yellow
            d["yellowEffect"] = yellowEffect
            d["blue"] = blue
            d["blueEffect"] = blueEffect
            d["purple"] = purple
            d["black"] = black
            d["gray"] = gray
            d["green"] = green

            // count grows on every draw of any colour, green included, and it is the return value.
            // unLockCount grows only on green draws.
            var count = 0
            var unLockCount = 0
            // The loop body never runs when unlockNeed is zero or less, and the method then
            // returns 0.
            while (unLockCount < unlockNeed) {
                val curRed = d["red"] ?: 0
                val curYellow = d["yellow"] ?: 0
                val curBlue = d["blue"] ?: 0
                val curPurple = d["purple"] ?: 0
                val curBlack = d["black"] ?: 0
                val curGray = d["gray"] ?: 0
                val curGreen = d["green"] ?: 0
                val totalCount =
                    curRed + curYellow + curBlue + curPurple + curBlack + curGray + curGreen
                // Picks a slot in [0, totalCount). Slots are laid out red, yellow, blue, purple,
                // black, gray and then green. For example, with red 3, yellow 2, green 5 and the
                // rest 0, the total is 10. Slots 0–2 pick red, 3–4 pick yellow, and 5–9 fall
                // through to the final else branch, which is green.
                val random = Random().nextInt(totalCount)

                // A red draw only removes one red card and has no other effect.
                if (curRed != 0 && random < curRed) {
                    val curCount = d["red"]
                    d["red"] = if (curCount != null && curCount > 0) curCount - 1 else 0
                } else if (curYellow != 0 && curRed <= random && random < curRed + curYellow) {
                    // A yellow draw uses up the yellow card and adds yellowEffect red cards,
                    // capped at 200. For example, red 190 plus an effect of 15 gives 205, which is
                    // stored as 200.
                    val curCount = d["yellow"]
                    d["yellow"] = if (curCount != null) curCount - 1 else 0
                    val tempRed = (d["red"] ?: 0) + (d["yellowEffect"] ?: 0)
                    d["red"] = if (tempRed <= 200) tempRed else 200
                } else if (curBlue != 0 && curRed + curYellow <= random && random < curRed + curYellow + curBlue) {
                    // A blue draw uses up the blue card and takes blueEffect red cards away,
                    // floored at 0. For example, red 4 minus an effect of 10 is stored as 0.
                    val curCount = d["blue"]
                    d["blue"] = if (curCount != null && curCount > 0) curCount - 1 else 0
                    val tempRed = (d["red"] ?: 0) - (d["blueEffect"] ?: 0)
                    d["red"] = if (tempRed >= 0) tempRed else 0
                } else if (curPurple != 0 && curRed + curYellow + curBlue <= random && random < curRed + curYellow + curBlue + curPurple) {
                    // Purple only takes itself out of the deck.
                    val countPurple = d["purple"]
                    d["purple"] = if (countPurple != null && countPurple > 0) {
                        countPurple - 1
                    } else {
                        0
                    }
                } else if (curBlack != 0 && curRed + curYellow + curBlue + curPurple <= random && random < curRed + curYellow + curBlue + curPurple + curBlack) {
                    // A black draw uses up itself and then doubles red, yellow, blue and purple,
                    // each capped at 200. Black, gray and green are not doubled.
                    val countBlack = d["black"]
                    d["black"] = if (countBlack != null && countBlack > 0) {
                        countBlack - 1
                    } else {
                        0
                    }

                    // The doubling reads counts after the black card is removed. For example, red
                    // 120 becomes 240 and is capped to 200.
                    val rc = (d["red"] ?: 0) * 2
                    val yc = (d["yellow"] ?: 0) * 2
                    val bc = (d["blue"] ?: 0) * 2
                    val pc = (d["purple"] ?: 0) * 2

                    d["red"] =
                        if (rc <= 200) rc else 200
                    d["yellow"] = if (yc <= 200) yc else 200
                    d["blue"] = if (bc <= 200) bc else 200
                    d["purple"] = if (pc <= 200) pc else 200
                } else if (curGray != 0 && curRed + curYellow + curBlue + curPurple + curBlack <= random && random < curRed + curYellow + curBlue + curPurple + curBlack + curGray) {
                    // A gray (reset) draw uses up one gray card and then puts red, yellow, blue,
                    // purple and black back to their starting counts. Gray and green keep their
                    // current counts, so green progress and unLockCount survive a reset.
                    val countGray = d["gray"]
                    d["gray"] = if (countGray != null && countGray > 0) {
                        countGray - 1
                    } else {
                        0
                    }

                    d["red"] = red
                    d["yellow"] = yellow
                    d["blue"] = blue
                    d["purple"] = purple
                    d["black"] = black
                } else {
                    // Reached when the slot falls past gray. Since the slot is below totalCount,
                    // this is the green range, and each such draw counts as one unlock.
                    val countGreen = d["green"]
                    d["green"] = if (countGreen != null && countGreen > 0) {
                        countGreen - 1
                    } else {
                        0
                    }

                    unLockCount += 1
                }

                count += 1
            }

            return count
        }

        /**
         * Returns a value in the inclusive range min..max. For example, random(3, 5) is nextInt(3)
         * + 3, which gives 3, 4 or 5, and equal bounds always return min. If max is less than min,
         * the bound is not positive and nextInt throws.
         */
        private fun random(min: Int, max: Int): Int {
            return Random().nextInt(max - min + 1) + min
        }

        /**
         * Formats the total time of pumpX intervals of interval seconds as days, hours and
         * minutes, with 天, 小时 and 分钟 as the unit labels.
         */
        fun toReadableLongTime(pumpX: Int, interval: Int): String {
            // Leftover seconds are cut off by integer division. For example, pumpX 100 and
            // interval 3600 give 6000 minutes. That is 4 days (5760 minutes), leaving 240 minutes,
            // so hour is 4, minute is 0, and the result is "4天4小时0分钟".
            val totalMinutes = pumpX * interval / 60
            val day = totalMinutes / 24 / 60
            val tempHour = totalMinutes - day * 24 * 60

            val hour = tempHour / 60
            val minute = tempHour - hour * 60
            return "$day" + "天" + "$hour" + "小时" + minute + "分钟"
        }
    }

    /**
     * Set only in queryDetail. createPlan dereferences it with !!, so it throws
     * NullPointerException if no "extra_plan" extra was supplied.
     */
    var request: CardCreateRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("卡牌计划详情")
    }

    /**
     * Reads the plan only from the "extra_plan" extra and keeps it in request for a later
     * createPlan.
     */
    override fun queryDetail(): PlanDetail? {
        val plan = intent.getParcelableExtra<CardCreateRequest>(
            "extra_plan"
        )
        request = plan
        // Returns null when the extra is missing, and otherwise a PlanDetail built from the
        // request.
        return plan?.run { PlanDetail(this) }
    }

    /**
     * Fills every label from the detail. For most colours, a flag of "0" shows "（0）" and otherwise
     * shows the "min-max" range. Red and green have no flag and always show their range.
     */
    override fun init(detail: PlanDetail) {
        super.init(detail)
        codeType = detail.codeType

        //抽卡频率
        findViewById<TextView>(R.id.tv_card_pick_interval).apply {
            // planIntervalMax is divided by 60 before toReadableTime, which then treats the result
            // as minutes. For example, 5400 becomes 90 and shows 1小时30分钟.
            text =
                "抽卡频率：" + toReadableTime((detail.planIntervalMax ?: 0) / 60)
        }

        //抽卡机会累计
        findViewById<TextView>(R.id.tv_accumulation).apply {
            // Accumulation shows as on only when cardAccumulateFlag is exactly "1". Any other
            // value, null included, shows as off.
            text =
                "抽卡机会重复获得：" + if ("1" == detail.cardAccumulateFlag) "开启" else "关闭"
        }

        //红卡
        findViewById<TextView>(R.id.tv_red_card_number).apply {
            text =
                "（" + detail.cardRedMin + "-" + detail.cardRedMax + "）"
        }

        //黄卡
        findViewById<TextView>(R.id.tv_yellow_card_number).apply {
            // The yellow effect label is filled only when yellow is enabled. When yellow is "0",
            // the effect view keeps whatever text the layout gives it.
            if ("0" == detail.cardYellowFlag) {
                text = "（0）"
            } else {
                text =
                    "（" + detail.cardYellowMin + "-" + detail.cardYellowMax + "）"

                //增加红卡
                this@CardModeDetailActivity.findViewById<TextView>(R.id.tv_yellow_effect_card_number).apply {
                    // A single fixed cardYellowEffect takes precedence. If it is null, the effect
                    // range is shown instead, for example "2-5".
                    val effect =
                        if (detail.cardYellowEffect != null) {
                            detail.cardYellowEffect
                        } else {
                            detail.cardYellowEffectMin.toString() + "-" + detail.cardYellowEffectMax.toString()
                        }
                    text = "增加红卡：" + effect
                }
            }
        }

        //蓝卡
        findViewById<TextView>(R.id.tv_blue_card_number).apply {
            if ("0" == detail.cardBlueFlag) {
                text = "（0）"
            } else {
                text =
                    "（" + detail.cardBlueMin + "-" + detail.cardBlueMax + "）"

                //减少红卡
                this@CardModeDetailActivity.findViewById<TextView>(R.id.tv_blue_effect_card_number).apply {
                    val effect =
                        if (detail.cardBlueEffect != null) {
                            detail.cardBlueEffect
                        } else {
                            detail.cardBlueEffectMin.toString() + "-" + detail.cardBlueEffectMax.toString()
                        }
                    text = "减少红卡：" + effect
                }
            }
        }

        //紫卡
        findViewById<TextView>(R.id.tv_purple_card_number).apply {
            if ("0" == detail.cardPurpleFlag) {
                text = "（0）"
            } else {
                text =
                    "（" + detail.cardPurpleMin + "-" + detail.cardPurpleMax + "）"
            }
        }

        //黑卡
        findViewById<TextView>(R.id.tv_black_card_number).apply {
            if ("0" == detail.cardBlackFlag) {
                text = "（0）"
            } else {
                text =
                    "（" + detail.cardBlackMin + "-" + detail.cardBlackMax + "）"
            }
        }

        //重置卡
        findViewById<TextView>(R.id.tv_gray_card_number).apply {
            if ("0" == detail.cardResetFlag) {
                text = "（0）"
            } else {
                text =
                    "（" + detail.cardResetMin + "-" + detail.cardResetMax + "）"
            }
        }

        //绿卡
        findViewById<TextView>(R.id.tv_green_card_number).apply {
            text =
                "（" + detail.cardGreenMin + "-" + detail.cardGreenMax + "）"
        }

        //开锁需要
        findViewById<TextView>(R.id.tv_unlock_card_number).apply {
            detail.cardEnd?.let {
                text = "开锁需要：$it"
            }
        }

        // Enabled custom cards are appended in slot order 1 to 5 and only when their flag is "1".
        // So the n-th shown row is the n-th enabled slot, not necessarily custom slot n.
        if (detail.cardCustom1Flag == "1") {
            customCards.add(
                CustomCard(
                    detail.cardCustom1Min,
                    detail.cardCustom1Max,
                    detail.cardCustom1Name,
                    detail.cardCustom1Info,
                    "custom1"
                )
            )
        }

        if (detail.cardCustom2Flag == "1") {
            customCards.add(
                CustomCard(
                    detail.cardCustom2Min,
                    detail.cardCustom2Max,
                    detail.cardCustom2Name,
                    detail.cardCustom2Info,
                    "custom2"
                )
            )
        }

        if (detail.cardCustom3Flag == "1") {
            customCards.add(
                CustomCard(
                    detail.cardCustom3Min,
                    detail.cardCustom3Max,
                    detail.cardCustom3Name,
                    detail.cardCustom3Info,
                    "custom3"
                )
            )
        }

        if (detail.cardCustom4Flag == "1") {
            customCards.add(
                CustomCard(
                    detail.cardCustom4Min,
                    detail.cardCustom4Max,
                    detail.cardCustom4Name,
                    detail.cardCustom4Info,
                    "custom4"
                )
            )
        }

        if (detail.cardCustom5Flag == "1") {
            customCards.add(
                CustomCard(
                    detail.cardCustom5Min,
                    detail.cardCustom5Max,
                    detail.cardCustom5Name,
                    detail.cardCustom5Info,
                    "custom5"
                )
            )
        }

        val llCustom1Card = findViewById<View>(R.id.ll_custom1_card)
        val llCustom2Card = findViewById<View>(R.id.ll_custom2_card)
        val llCustom3Card = findViewById<View>(R.id.ll_custom3_card)
        val llCustom4Card = findViewById<View>(R.id.ll_custom4_card)
        val llCustom5Card = findViewById<View>(R.id.ll_custom5_card)

        val tvCustom1CardNumber = findViewById<TextView>(R.id.tv_custom1_card_number)
        val tvCustom2CardNumber = findViewById<TextView>(R.id.tv_custom2_card_number)
        val tvCustom3CardNumber = findViewById<TextView>(R.id.tv_custom3_card_number)
        val tvCustom4CardNumber = findViewById<TextView>(R.id.tv_custom4_card_number)
        val tvCustom5CardNumber = findViewById<TextView>(R.id.tv_custom5_card_number)
        val llCustomLeftTotal = findViewById<View>(R.id.ll_custom_left_total)
        // Rows are filled by list position. Each branch hides the rows beyond the count it sets,
        // except the 0 and 1 cases, which touch only row 1 and the total row. Counts above 5
        // cannot occur, because at most five cards are added.
        when (customCards.size) {
            0 -> {
                llCustom1Card.visibility = View.GONE
                llCustomLeftTotal.visibility = View.GONE
            }
            // With one custom card the total row is hidden. The visibility of rows 2–5 is left as
            // it was.
            1 -> {
                tvCustom1CardNumber.text =
                    "（${customCards.first().cardCustomMin}-${customCards.first().cardCustomMax}）"
                llCustomLeftTotal.visibility = View.GONE
            }
            // From two cards up, the left-total row is not hidden by this code.
            2 -> {
                tvCustom1CardNumber.text =
                    "（${customCards.first().cardCustomMin}-${customCards.first().cardCustomMax}）"
                tvCustom2CardNumber.text =
                    "（${customCards[1].cardCustomMin}-${customCards[1].cardCustomMax}）"

                llCustom3Card.visibility = View.GONE
                llCustom4Card.visibility = View.GONE
                llCustom5Card.visibility = View.GONE
            }
            3 -> {
                tvCustom1CardNumber.text =
                    "（${customCards.first().cardCustomMin}-${customCards.first().cardCustomMax}）"
                tvCustom2CardNumber.text =
                    "（${customCards[1].cardCustomMin}-${customCards[1].cardCustomMax}）"
                tvCustom3CardNumber.text =
                    "（${customCards[2].cardCustomMin}-${customCards[2].cardCustomMax}）"

                llCustom4Card.visibility = View.GONE
                llCustom5Card.visibility = View.GONE
            }
            4 -> {
                tvCustom1CardNumber.text =
                    "（${customCards.first().cardCustomMin}-${customCards.first().cardCustomMax}）"
                tvCustom2CardNumber.text =
                    "（${customCards[1].cardCustomMin}-${customCards[1].cardCustomMax}）"
                tvCustom3CardNumber.text =
                    "（${customCards[2].cardCustomMin}-${customCards[2].cardCustomMax}）"
                tvCustom4CardNumber.text =
                    "（${customCards[3].cardCustomMin}-${customCards[3].cardCustomMax}）"

                llCustom5Card.visibility = View.GONE
            }
            5 -> {
                tvCustom1CardNumber.text =
                    "（${customCards.first().cardCustomMin}-${customCards.first().cardCustomMax}）"
                tvCustom2CardNumber.text =
                    "（${customCards[1].cardCustomMin}-${customCards[1].cardCustomMax}）"
                tvCustom3CardNumber.text =
                    "（${customCards[2].cardCustomMin}-${customCards[2].cardCustomMax}）"
                tvCustom4CardNumber.text =
                    "（${customCards[3].cardCustomMin}-${customCards[3].cardCustomMax}）"
                tvCustom5CardNumber.text =
                    "（${customCards[4].cardCustomMin}-${customCards[4].cardCustomMax}）"
            }
        }

        //读取计划提示文案
        val parser = JsonParser()
        // Label text comes from a JSON object stored in shared preferences, with "{}" as the
        // default. A missing entry therefore gives an empty object, and each lookup below falls
        // back to its built-in text.
        val planTips = parser.parse(
            getSharedPreferences(
                "sp_plan_tips", Context.MODE_PRIVATE
            ).getString("plan_tips", "{}")
        ) as JsonObject

        //显示方式
        findViewById<TextView>(R.id.tv_show_number)?.apply {
            // showDetail takes precedence over showProbability. When neither is "1", the
            // hidden-cards text is used.
            if ("1" == detail.showDetail) {
                text = "显示方式：" + (planTips["CCPS_A_3"]?.asString ?: "准确数量")
            } else if ("1" == detail.showProbability) {
                text = "显示方式：" + (planTips["CCPS_A_4"]?.asString ?: "抽中概率")
            } else {
                text = "显示方式：" + (planTips["CCPS_A_5"]?.asString ?: "隐藏卡牌")
            }
        }

        // Any showType other than the two known constants, null included, is treated as
        // rate-limited. showTypeRate is divided by 3600 before it is formatted.
        findViewById<TextView>(R.id.tv_show_type).apply {
            val type: String? = detail.showType
            val showTypeValue =
                if (type == AbsPlanFragment.TYPE_SHOW_ALWAYS) {
                    "无限制"
                } else if (type == AbsPlanFragment.TYPE_SHOW_LIMIT_COUNT) {
                    "限制次数（" + (detail.showTypeTimes ?: 0) + "）次"
                } else {
                    "限制频率（" + toDayHourTime((detail.showTypeRate?:0) / 3600) + "）"
                }
            text = "显示频率：$showTypeValue"
        }

        findViewById<TextView>(R.id.tv_punishment).apply {
            // Punishment shows as on for any value other than "0", null included.
            if ("0" != detail.showPunish) {
                text = "查看惩罚：开启"
            } else {
                text = "查看惩罚：关闭"
            }
        }

        findViewById<TextView>(R.id.tv_admin_card_frozen).apply {
            // For the admin switches the meaning is inverted: "0" shows as on, and any other
            // value, null included, shows as off.
            if ("0" == detail.frozenPumpCard) {
                text = "冻结抽卡：开启"
            } else {
                text = "冻结抽卡：关闭"
            }
        }

        findViewById<TextView>(R.id.tv_admin_card_change).apply {
            if ("0" == detail.changeCard) {
                text = "更改卡牌：开启"
            } else {
                text = "更改卡牌：关闭"
            }
        }

        findViewById<TextView>(R.id.tv_admin_card_reset).apply {
            if ("0" == detail.restartCard) {
                text = "重置卡牌：开启"
            } else {
                text = "重置卡牌：关闭"
            }
        }

        findViewById<TextView>(R.id.tv_admin_card_add).apply {
            // Adding draw chances shows as on only when the switch is "0" and accumulation is "1",
            // because added chances depend on accumulation being allowed.
            if ("0" == detail.addPumpCard && "1" == detail.cardAccumulateFlag) {
                text = "增加抽卡：开启"
            } else {
                text = "增加抽卡：关闭"
            }
        }

    }

    /**
     * Splits whole minutes into hours and the minutes left over. For example, 90 gives "1小时30分钟",
     * and 0 gives "0小时0分钟".
     */
    private fun toReadableTime(minute: Int): String {
        val hour = minute / 60
        return "${hour}小时" + (minute - hour * 60) + "分钟"
    }

    override fun getLayoutId(): Int =
        R.layout.activity_card_mode_detail

    /**
     * Builds the service for RetrofitManager.URL and submits the request stored by queryDetail. It
     * is a suspend function and must be called from a coroutine.
     */
    override suspend fun createPlan(): PlanCreateResponse {
        return RetrofitManager.createService(
            RetrofitManager.URL,
            PlanService::class.java
        ).doCreateCardPlan(request!!)
    }

    override fun queryPlanName(): String {
        return "卡牌计划"
    }

    /**
     * One enabled custom slot. name holds the slot tag from "custom1" to "custom5", while
     * cardCustomName holds the name from the plan.
     */
    data class CustomCard(
        val cardCustomMin: Int?,
        val cardCustomMax: Int?,
        val cardCustomName: String?,
        val cardCustomInfo: String?,
        val name: String?
    )

    /**
     * Starts empty at construction and is filled only by init. It is appended to and never cleared
     * in this class.
     */
    private val customCards: MutableList<CustomCard> = mutableListOf()
}
