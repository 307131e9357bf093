/*
 * Fills the shared plan page for a time plan. queryPlanDetailView inflates the time layout into
 * contentView and fills AbsPlanFragment's action fields. onPlanDoing, which the base ticker reruns
 * every second, works out the seconds left from countDown and the time since currentTime. A
 * participant whose count-down is hidden can fetch it with the action button. The manager's tool
 * row sends change, freeze and show/hide requests through doPlanAction, which reloads the page
 * afterwards.
 */
package com.peldevik.planB.ui.main

import android.app.ProgressDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Time plan page: the count-down to the plan's end, shown to the user unless the manager hid it
 * (then it can be looked up as the plan's show type allows); the manager changes, pauses and
 * hides it.
 */
class MainTimeHomeFragment : AbsPlanFragment() {

    override fun queryPlanDetailView(plan: BasePlanModel) {
        // With attachToRoot true and contentView not null, inflate returns contentView itself, so
        // the lookups below search the container that now holds the layout.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_home_time, contentView, true)
        actionButtonView = view.findViewById(R.id.fl_action)
        timePlanDatetimeTextView = view.findViewById(R.id.tv_time_plan_datetime)
        actionButton = view.findViewById(R.id.btn_action)
        actionButton?.setOnClickListener(this)
        action2ButtonView = view.findViewById(R.id.fl_action_2)
        actionButton2 = view.findViewById(R.id.btn_action_2)
        actionButton2Indicate = view.findViewById(R.id.iv_indicate)
        actionButton2?.setOnClickListener(this)
        // The relock button is handled by the base onClick, which calls lockAgain.
        view.findViewById<View>(R.id.tv_lock_again)?.setOnClickListener(this)
        planDescTextView = view.findViewById(R.id.tv_plan_desc)
        planDescTextView?.text = plan.statusCN
        lockedTimeTextView = view.findViewById(R.id.tv_time_locked)
        lockedTimeTextView?.text = "已锁：" + plan.diachronic

        // planCodeType "1" puts the code in the time field and hides the button. "2" and "3"
        // relabel the button. Any other value makes it INVISIBLE, which keeps its space in the
        // layout.
        when (plan.planCodeType) {
            "1" -> {
                actionButtonView?.visibility = View.GONE
                timePlanDatetimeTextView?.text = plan.planUserCode
            }
            "2" -> actionButton?.text = "查看密码"
            "3" -> actionButton?.text = "开锁"
            else -> actionButton?.visibility = View.INVISIBLE
        }
        // The date row is hidden, but keeps its space, for every status except "1", "7" and "0".
        if (plan.status != "1" && plan.status != "7" && plan.status != "0") {
            view.findViewById<View>(R.id.ll_plan_datetime_desc)?.visibility = View.INVISIBLE
        }
    }

    override fun onPlanDoing(plan: BasePlanModel) {
        super.onPlanDoing(plan)
        // A frozenStatus of "1" means paused, so no elapsed time is subtracted and the value stays
        // fixed.
        val running = plan.frozenStatus != "1"
        // Example: countDown 7200, loaded 90 s ago and running, gives left = 7110, which shows as
        // 01:58:30.
        val left = (plan.countDown ?: 0L) - if (running) (System.currentTimeMillis() - currentTime) / 1000 else 0L
        // Once the count passes zero the plan is reloaded and nothing is drawn. Exactly zero still
        // shows 00:00:00.
        if (left < 0) {
            refreshItem(plan)
            return
        }
        // The manager always sees the time; a participant sees it once showPlanTime is true.
        val shown = isAdminPage || plan.showPlanTime
        // The frame with the look-up button shows only while the time is hidden.
        actionButtonView?.visibility = if (shown) View.GONE else View.VISIBLE
        actionButton?.visibility = View.VISIBLE
        actionButton?.text = "查看时间"
        timePlanDatetimeTextView?.text = if (shown) {
            String.format("%02d:%02d:%02d", left / 3600, left % 3600 / 60, left % 60) + if (running) "" else "（已暂停）"
        } else {
            "**:**:**"
        }
    }

    /**
     * Looks up the hidden count-down, as often as the plan's show type lets the user.
     */
    private fun showPlanTime() {
        val progressDialog = ProgressDialog.show(activity, "", "请求中", true)
        service.participatorShowPlanTime(ChangeRecordViewModel.RecordRequest(item.planId, null, UserManager.user?.userId))
            .enqueue(object : Callback<TimeShowResponse> {
                override fun onFailure(call: Call<TimeShowResponse>, t: Throwable) {
                    progressDialog.dismiss()
                    showError(t)
                }

                override fun onResponse(call: Call<TimeShowResponse>, response: Response<TimeShowResponse>) {
                    progressDialog.dismiss()
                    val body = response.body()
                    // On success the fetched seconds become the new baseline, and showPlanTime
                    // stays true, so later ticks keep counting down visibly.
                    if (body != null && body.status == HTTP_SUCCESS_CODE) {
                        item.countDown = body.data
                        item.showPlanTime = true
                        currentTime = System.currentTimeMillis()
                        // The reply can arrive after the view is destroyed, and then nothing is
                        // drawn.
                        if (view != null) onPlanDoing(item)
                    } else {
                        // When there is no body, the HTTP status code is shown instead.
                        showLongToast("${body?.message} (code ${body?.status ?: response.code()})")
                    }
                }
            })
    }

    private fun changeTime() {
        // Matches the dialog items by index; "减少1天" at index 3 sends -86400 seconds.
        val seconds = intArrayOf(3600, 86400, -3600, -86400)
        AlertDialog.Builder(requireContext())
            .setTitle("更改时间")
            .setItems(arrayOf("增加1小时", "增加1天", "减少1小时", "减少1天")) { _, which ->
                doPlanAction(item) {
                    service.adminChangeCountDownPlan(ChangeRecordViewModel.RecordRequest(item.planId, seconds[which], UserManager.user?.userId))
                }
            }
            .create().show()
    }

    override fun queryAction2View(root: ViewGroup): View {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_home_time_action, root, false)
        view.findViewById<View>(R.id.tv_action_change_time).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_action_freeze).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_action_hide).setOnClickListener(this)
        return view
    }

    override fun queryPlanName(): String {
        return "时间计划"
    }

    /**
     * For btn_action the base handler runs first, acting on status and planCodeType. This class
     * then also fetches the time when the status is "1".
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        // One request serves both the freeze and the hide buttons; its middle field is null
        // because neither sends an amount.
        val request = ChangeRecordViewModel.RecordRequest(item.planId, null, UserManager.user?.userId)
        when (v?.id) {
            R.id.btn_action -> if (item.status == "1") showPlanTime()
            R.id.tv_action_change_time -> changeTime()
            R.id.tv_action_freeze -> doPlanAction(item) { service.adminFreezePlan(request) }
            R.id.tv_action_hide -> doPlanAction(item) { service.adminShowPlan(request) }
        }
    }

    /**
     * The time page needs no per-tick work beyond the onPlanDoing override above.
     */
    override fun doingAction(plan: BasePlanModel) {
    }
}
