/*
 * Renders a plan's home area in one of two layouts chosen by plan status: status "1" inflates a
 * card layout with per-colour card counts and a draw button, and any other status inflates a time
 * layout whose action buttons depend on planCodeType. The base class supplies item, contentView,
 * service, currentTime and isAdminPage, and calls the lifecycle hooks here. Each hook checks which
 * layout is present by looking up a view ID, then clears contentView and calls queryPlanDetailView
 * again. Participants draw cards through a suspend call and then refresh. Admins add draw chances
 * through a Retrofit callback, edit card counts, or restart the plan.
 */
package com.peldevik.planB.ui.main

import android.app.ProgressDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.home.CardNumberResetActivity
import com.peldevik.planB.ui.home.CardPickupResultFragment
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainCardHomeFragment : AbsPlanFragment() {

    /**
     * Assigned only when the card layout is inflated; onPlanDoingParticipator writes the draw
     * countdown into it, and admins get it hidden.
     */
    private var cardTipsTextView: TextView? = null
    /**
     * Assigned with the card layout. Its label, enabled state and background are driven by the
     * freeze check and pumpNum in onPlanDoingParticipator.
     */
    private var pickCardTextView : TextView? = null

    /**
     * Inflates into contentView with attachToRoot true, so callers must clear contentView first or
     * the views stack up; onPlanDoing, onPlanDone, onUnlockByAdmin and pickupCard all do this.
     */
    override fun queryPlanDetailView(plan: BasePlanModel) {
        if (plan.status != "1") {
            // With a root and attachToRoot true, inflate returns contentView itself, so the
            // findViewById calls below search the whole content area.
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_home_time, contentView, true)
            actionButtonView = view.findViewById(R.id.fl_action)
            timePlanDatetimeTextView = view.findViewById(R.id.tv_time_plan_datetime)
            actionButton = view.findViewById(R.id.btn_action)
            actionButton?.setOnClickListener(this)

            action2ButtonView = view.findViewById(R.id.fl_action_2)
            actionButton2 = view.findViewById(R.id.btn_action_2)
            actionButton2Indicate = view.findViewById(R.id.iv_indicate)
            actionButton2?.setOnClickListener(this)

            val tvLockAgain = view.findViewById<TextView>(R.id.tv_lock_again)
            tvLockAgain?.setOnClickListener(this)

            val rlDatetimeDesc = view.findViewById<View>(R.id.ll_plan_datetime_desc)
            planDescTextView = view.findViewById(R.id.tv_plan_desc)
            planDescTextView?.setText(item.statusCN)

            lockedTimeTextView = view.findViewById(R.id.tv_time_locked)
            lockedTimeTextView?.setText("已锁：" + item.diachronic)

            // "1" shows planUserCode as text and removes the action row entirely (GONE). "2" and
            // "3" show the button with their own labels, and any other value makes it INVISIBLE,
            // which keeps its space.
            when (plan.planCodeType) {
                "1" -> {
                    actionButtonView?.visibility = View.GONE
                    timePlanDatetimeTextView?.setText(plan.planUserCode)
                }
                "2" -> {
                    timePlanDatetimeTextView?.setText("")
                    actionButton?.visibility = View.VISIBLE
                    actionButton?.setText("查看密码")
                }
                "3" -> {
                    timePlanDatetimeTextView?.setText("")
                    actionButton?.visibility = View.VISIBLE
                    actionButton?.setText("开锁")
                }
                else -> {
                    timePlanDatetimeTextView?.setText("")
                    actionButton?.visibility = View.INVISIBLE
                }
            }

            // Statuses "2" to "6" hide the countdown description; INVISIBLE keeps the layout
            // height steady.
            if (plan.status == "2" || plan.status == "3" || plan.status == "4" || plan.status == "5" || plan.status == "6") { // 隐藏倒计时文字
                rlDatetimeDesc?.visibility = View.INVISIBLE
            }
        } else {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_home_card, contentView, true)
            // Null counts from the server are treated as zero so the sums below never need null
            // checks.
            val redNum = plan.cardRed ?: 0
            val purpleNum = plan.cardPurple ?: 0
            val yellowNum = plan.cardYellow ?: 0
            val blueNum = plan.cardBlue ?: 0
            val blackNum = plan.cardBlack ?: 0
            val greenNum = plan.cardGreen ?: 0
            val grayNum = plan.cardReset ?: 0
            // The five custom slots are merged into one label. For example, custom1 = 2, custom3 =
            // 1 and the rest null give 3.
            val customNum = (plan.cardCustom1 ?: 0) + (plan.cardCustom2 ?: 0) + (plan.cardCustom3 ?: 0) + (plan.cardCustom4 ?: 0) + (plan.cardCustom5 ?: 0)
            // The total includes the reset (gray) and custom cards and is the denominator for the
            // percentage display.
            val totalNum = redNum + purpleNum + yellowNum + blueNum + blackNum + greenNum + grayNum + customNum

            val redTextView = view.findViewById<TextView>(R.id.tv_red_card_number)
            val purpleTextView = view.findViewById<TextView>(R.id.tv_purple_card_number)
            val yellowTextView = view.findViewById<TextView>(R.id.tv_yellow_card_number)
            val blueTextView = view.findViewById<TextView>(R.id.tv_blue_card_number)
            val blackTextView = view.findViewById<TextView>(R.id.tv_black_card_number)
            val greenTextView = view.findViewById<TextView>(R.id.tv_green_card_number)
            val grayTextView = view.findViewById<TextView>(R.id.tv_gray_card_number)
            val customTextView = view.findViewById<TextView>(R.id.tv_custom_card_number)

            pickCardTextView = view.findViewById(R.id.tv_pick_card)
            // The same button either opens the admin's add-chances picker or performs a
            // participant draw, depending on isAdminPage.
            pickCardTextView?.setOnClickListener {
                if (isAdminPage) {
                    addPickupTimes(plan)
                } else {
                    pickupCard(plan)
                }
            }
            cardTipsTextView = view.findViewById(R.id.tv_card_tips)

            val showCardView = view.findViewById<View>(R.id.fl_show_card)
            // 显示卡牌详情
            val showType = if(isAdminPage) {
                1
            } else {
                when {
                    plan.showPunish == "1" -> 3
                    plan.showDetail == "1" -> 1
                    plan.showProbability == "1" -> 2
                    else -> 3
                }
            }
            showCardDesc(
                redTextView, redNum,
                purpleTextView, purpleNum,
                yellowTextView, yellowNum,
                blueTextView, blueNum,
                blackTextView, blackNum,
                greenTextView, greenNum,
                grayTextView, grayNum,
                customTextView, customNum,
                totalNum, showType = showType
            )

            // The reveal button is removed only when showType is TYPE_SHOW_ALWAYS and the punish
            // flag is off. In every other case it is shown and wired to the server request below.
            if (plan.showType == TYPE_SHOW_ALWAYS && plan.showPunish != "1") {
                showCardView?.visibility = View.GONE
            } else {
                showCardView?.visibility = View.VISIBLE
                val tvShowCard = view.findViewById<View>(R.id.tv_show_card)
                // On success the labels are redrawn from the counts captured at inflation, not
                // from the response. The showType chosen here skips showPunish, so a successful
                // reveal can expose counts that were hidden before.
                tvShowCard?.setOnClickListener { v ->
                    lifecycleScope.launch {
                        // The dialog is dismissed in finally, so it closes on success, on a
                        // non-success status and on an exception alike.
                        val progressDialog = ProgressDialog.show(activity, "", "请求中", true)
                        try {
                            val req = PlanCommonRequest(null, item.planId, UserManager.user?.userId)
                            val resp = service.showCardPlan(req)
                            if (resp.status == HTTP_SUCCESS_CODE) {
                                showCardDesc(
                                    redTextView, redNum,
                                    purpleTextView, purpleNum,
                                    yellowTextView, yellowNum,
                                    blueTextView, blueNum,
                                    blackTextView, blackNum,
                                    greenTextView, greenNum,
                                    grayTextView, grayNum,
                                    customTextView, customNum,
                                    totalNum, showType = if (plan.showDetail == "1") { 1 } else if (plan.showProbability == "1") { 2 } else { 3 }
                                )
                            } else {
                                Toast.makeText(activity, "" + resp.message, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(activity, httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                        } finally {
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        }
    }
    /**
     * Fills the eight count labels. showType 1 writes raw counts in full-width parentheses, 3
     * blanks them, and any other value, in practice 2, writes whole-number percentages of
     * totalNum.
     */
    private fun showCardDesc(
        redTextView: TextView?, redNum: Int,
        purpleTextView: TextView?, purpleNum: Int,
        yellowTextView: TextView?, yellowNum: Int,
        blueTextView: TextView?, blueNum: Int,
        blackCardTextView: TextView?, blackNum: Int,
        greenTextView: TextView?, greenNum: Int,
        grayTextView: TextView?, grayNum: Int,
        customTextView: TextView?, customNum: Int,
        totalNum: Int, showType: Int
    ) {
        when (showType) {
            1 -> { // 详情
                redTextView!!.setText("（$redNum）")
                purpleTextView!!.setText("（$purpleNum）")
                yellowTextView!!.setText("（$yellowNum）")
                blueTextView!!.setText("（$blueNum）")
                blackCardTextView!!.setText("（$blackNum）")
                greenTextView!!.setText("（$greenNum）")
                grayTextView!!.setText("（$grayNum）")
                customTextView!!.setText("（$customNum）")
            }
            3 -> { // 不显示
                redTextView?.setText("")
                purpleTextView?.setText("")
                yellowTextView?.setText("")
                blueTextView?.setText("")
                blackCardTextView?.setText("")
                greenTextView?.setText("")
                grayTextView?.setText("")
                customTextView?.setText("")
            }
            else -> {
                // %.0f rounds to whole percent. Example: 3 red of 12 total gives 25.0, shown as
                // "（25%）". A zero total divides by 1, so every label shows 0% and not NaN.
                val totalNum = if (totalNum == 0) 1 else totalNum
                redTextView?.setText(String.format("（%.0f%%）", redNum.toFloat() / totalNum * 100))
                purpleTextView?.setText(String.format("（%.0f%%）", purpleNum.toFloat() / totalNum * 100))
                yellowTextView?.setText(String.format("（%.0f%%）", yellowNum.toFloat() / totalNum * 100))
                blueTextView?.setText(String.format("（%.0f%%）", blueNum.toFloat() / totalNum * 100))
                blackCardTextView?.setText(String.format("（%.0f%%）", blackNum.toFloat() / totalNum * 100))
                greenTextView?.setText(String.format("（%.0f%%）", greenNum.toFloat() / totalNum * 100))
                grayTextView?.setText(String.format("（%.0f%%）", grayNum.toFloat() / totalNum * 100))
                customTextView?.setText(String.format("（%.0f%%）", customNum.toFloat() / totalNum * 100))
            }
        }
    }

    /**
     * Inflated with attachToRoot false so the caller decides where to attach it. Its three buttons
     * route to this fragment's onClick.
     */
    override fun queryAction2View(root: ViewGroup): View {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_home_card_action, root, false)

        view.findViewById<View>(R.id.tv_action_edit).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_action_add).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_action_reset).setOnClickListener(this)

        return view
    }

    /**
     * A missing draw button means the time layout, or nothing, is showing, so the card layout is
     * rebuilt before base handling and the role-specific updates run against it.
     */
    override fun onPlanDoing(plan: BasePlanModel) {
        if (view?.findViewById<View>(R.id.tv_pick_card) == null) {
            contentView?.removeAllViews()
            queryPlanDetailView(plan)
        }
        super.onPlanDoing(plan)
        if (isAdminPage) {
            onPlanDoingAdministrator(plan)
        } else {
            onPlanDoingParticipator(plan)
        }

    }

    /**
     * Drawing counts as unfrozen only when frozenStatus is not "1" and frozenEndDate is null or
     * already past; pickupCard repeats this same check.
     */
    private fun onPlanDoingParticipator(plan: BasePlanModel) {
        // 正式抽卡
        if (plan.frozenStatus != "1" && (item.frozenEndDate ?: 0L) <= System.currentTimeMillis() ) { // 抽卡未被冻结
            pickCardTextView?.setBackgroundResource(R.drawable.selector_solid_a9e9ff_r20)

            if ((plan.countDown ?: 0L) != 0L) { // 抽卡倒计时开启 (a missing countdown counts as off)
                // Seconds left equal countDown minus whole seconds elapsed since currentTime,
                // modulo planInterval. Example: countDown 100 and 30 s elapsed give 70. With 130 s
                // elapsed it gives -30, because Kotlin's % keeps the dividend's sign, and that
                // negative value triggers a refresh.
                val countDown = (plan.countDown!! - ((System.currentTimeMillis() - currentTime) / 1000)) % plan.planInterval!!
                if (countDown < 0) {
                    refreshItem(plan) // 倒计时为负数的时候请求刷新
                } else {
                    // Splits seconds into h:m:s. Example: 3725 gives 1 h, 2 min, 5 s, shown as
                    // 01:02:05.
                    val hour = countDown / 60 / 60
                    val min = (countDown - hour * 60 * 60) / 60
                    val sec = countDown - hour * 60 * 60 - min * 60
                    cardTipsTextView?.text = String.format("抽卡倒计时：%02d:%02d:%02d", hour, min, sec)
                }
            } else {
                cardTipsTextView?.text = "抽卡倒计时：--:--:--"
            }
            // Only an explicit zero disables the button. A null pumpNum falls to the else branch
            // and leaves it enabled.
            if (plan.pumpNum != null && plan.pumpNum == 0) {
                pickCardTextView?.text = "暂无机会"
                pickCardTextView?.isEnabled = false
            } else {
                pickCardTextView?.text = "抽卡(${plan.pumpNum})"
                pickCardTextView?.isEnabled = true
            }
        } else { // 抽卡冻结
            // While frozen, the button stays enabled with a different background. Tapping it
            // reaches pickupCard, whose freeze check then does nothing.
            pickCardTextView?.text = "抽卡冻结"
            pickCardTextView?.isEnabled = true
            pickCardTextView?.setBackgroundResource(R.drawable.selector_solid_b2a2ff_r20)
        }
    }

    /**
     * Admins cannot draw, so the tip, the button and its container are hidden. INVISIBLE on the
     * container keeps its space.
     */
    private fun onPlanDoingAdministrator(plan: BasePlanModel) {
        cardTipsTextView?.visibility = View.GONE
        pickCardTextView?.visibility = View.GONE
        view?.findViewById<View>(R.id.fl_pick_up_card)?.visibility = View.INVISIBLE
    }


    /**
     * Refreshes this fragment's view through onPlanDone before the base pre-unlock handling runs.
     */
    override fun onPreUnlock(plan: BasePlanModel) {
        onPlanDone(plan)
        super.onPreUnlock(plan)
    }

    /**
     * Rebuilds only if the card layout is showing. queryPlanDetailView then picks the layout from
     * the current status, so a finished plan switches to the time layout.
     */
    override fun onPlanDone(plan: BasePlanModel) {
        if (view?.findViewById<View>(R.id.tv_card_tips) != null) {
            contentView?.removeAllViews()
            queryPlanDetailView(plan)
        }
        super.onPlanDone(plan)
        showPlanUnlock(plan)
    }

    /**
     * Rebuilds unconditionally, because an admin unlock can arrive while either layout is showing.
     */
    override fun onUnlockByAdmin(plan: BasePlanModel) {
        contentView?.removeAllViews()
        queryPlanDetailView(plan)
        super.onUnlockByAdmin(plan)
    }

    /**
     * Participant draw. When frozen it returns without a request or any message.
     */
    private fun pickupCard(plan: BasePlanModel) { // 抽卡
        if (plan.frozenStatus != "1" && (item.frozenEndDate ?: 0L) <= System.currentTimeMillis() ) { // 抽卡未被冻结
            lifecycleScope.launch {
                val dialog = ProgressDialog.show(activity, "", "请求中", true)
                try {
                    val resp = service.participatorPickupCard(ChangeRecordViewModel.RecordRequest(plan.planId, null, UserManager.user?.userId))
                    if (resp.status == HTTP_SUCCESS_CODE) {
                        // The plan is refreshed before the result dialog is shown. The 350 ms
                        // delay lets that dialog appear before contentView is rebuilt underneath
                        // it.
                        refreshItemSuspend(plan)
                        CardPickupResultFragment.show(resp.data?.cardMsg ?: "", resp.data?.card ?: "", childFragmentManager)
                        delay(350)
                        if (view?.findViewById<View>(R.id.tv_card_tips) != null) {
                            contentView?.removeAllViews()
                            queryPlanDetailView(plan)

                            // After the rebuild these fields are looked up again from the fragment
                            // view; they are null if the current layout lacks those IDs.
                            planDescTextView = view?.findViewById(R.id.tv_plan_desc)
                            lockedTimeTextView = view?.findViewById(R.id.tv_time_locked)
                            lockedTimeTextView?.setText("已锁：" + item.diachronic)
                        }
                    } else {
                        showLongToast("${resp.message} (code ${resp.status})")
                    }
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                } finally {
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Lets an admin grant 1 to 10 extra draws. The dialog's which is zero-based, so tapping "3"
     * gives which 2, and 3 is sent.
     */
    private fun addPickupTimes(plan: BasePlanModel) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("请选择")
            .setItems(arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")) { dialog, which ->
                val progressDialog = ProgressDialog.show(activity, "", "请求中", true)
                val call = service.increaseOpportunity(IncreaseOpportunityRequest(plan.planId, which + 1)) 
                // Callback-based Retrofit call; on Android its callbacks are delivered on the main
                // thread, so UI work is allowed inside them. The progress dialog is dismissed on
                // both paths.
                call.enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        progressDialog.dismiss()
                        showError(t)
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        progressDialog.dismiss()
                        // isSuccessful covers only HTTP 2xx. The application status in the body is
                        // checked separately, so a 200 reply can still show a server message and
                        // code.
                        if (response.isSuccessful) {
                            response.body()!!.let {
                                if (it.status == HTTP_SUCCESS_CODE) {
                                    showLongToast("操作成功")
                                } else {
                                    showLongToast("${it.message} (code ${it.status})")
                                }
                            }
                        } else {
                            Log.e(TAG, "onResponse failure " + response.code());
                            showLongToast("服务器错误 HTTP code ${response.code()}")
                        }
                    }
                })
            }
        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    /**
     * Asks for confirmation first. On OK, the restart request runs through the base doPlanAction
     * with the current item.
     */
    private fun resetPlan(plan: BasePlanModel) {
        AlertDialog.Builder(requireContext())
            .setTitle("是否重新开始锁")
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                doPlanAction(item) {
                    service.adminRestartPlan(ChangeRecordViewModel.RecordRequest(plan.planId))
                }
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }


    override fun queryPlanName(): String {
        return "卡牌计划"
    }

    /**
     * The base handler runs first for its own buttons, such as the action buttons wired in
     * queryPlanDetailView; this one handles only the three card-action IDs.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // Opens the card-count editor pre-filled from item. Custom counts are not passed.
            R.id.tv_action_edit -> { // 更改卡牌
                // Null counts are sent as 0. Every colour flag is fixed to "1".
                CardNumberResetActivity.start(
                    requireContext(), CardNumberResetActivity.CardChangeRequest(
                        planId = item.planId,
                        cardRed = item.cardRed ?: 0,
                        cardYellow = item.cardYellow ?: 0,
                        cardYellowFlag = "1",
                        cardBlue = item.cardBlue ?: 0,
                        cardBlueFlag = "1",
                        cardPurple = item.cardPurple ?: 0,
                        cardPurpleFlag = "1",
                        cardBlack = item.cardBlack ?: 0,
                        cardBlackFlag = "1",
                        cardGreen = item.cardGreen ?: 0,
                        cardResetFlag = "1",
                        cardReset = item.cardReset ?: 0,
                        changeCardLogShowFlag = item.changeCardLogShowFlag
                    )
                )
            }

            R.id.tv_action_add -> { // 增加机会
                // addPumpCard "0" opens the picker; any other value, including null, shows the
                // not-enabled toast.
                if (item.addPumpCard == "0") addPickupTimes(item) else {
                    Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
                }
            }

            R.id.tv_action_reset -> { // 立即重置
                // restartCard "1" blocks the reset; any other value proceeds to the confirmation
                // dialog.
                if (item.restartCard == "1") {
                    Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
                    return
                }
                resetPlan(item)
            }
        }
    }

    /**
     * No extra action for this plan type; the overridden hook does nothing.
     */
    override fun doingAction(plan: BasePlanModel) {

    }


    companion object {
        /**
         * Used as the log tag for the Retrofit failure paths in addPickupTimes.
         */
        private const val TAG = "MainCardHomeFragment"
    }

}
