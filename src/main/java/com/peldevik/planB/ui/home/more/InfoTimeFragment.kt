/*
 * Shows a time plan's starting interval as a day, hour and minute label inside the info page
 * provided by AbsInfoFragment. The base class calls doView with the plan detail. doView reads the
 * interval bounds, formats each one through readableTime, and writes either one value or a range
 * into tv_date_time.
 */
package com.peldevik.planB.ui.home.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.PlanDetail
import java.util.Locale

class InfoTimeFragment : AbsInfoFragment() {
    companion object {
        /**
         * Puts the plan id and admin flag into the fragment arguments under "plan_id" and
         * "page_admin", so they are kept when the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(planId: String, isAdminPage: Boolean) =
            InfoTimeFragment().apply {
                arguments = Bundle().apply {
                    putString("plan_id", planId)
                    putBoolean("page_admin", isAdminPage)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info_time, container, false)
    }

    /**
     * Does nothing when the detail is null; otherwise both interval bounds must be non-null. Equal
     * bounds show one time, and different bounds show a "min~max" range.
     */
    override fun doView(participator: PlanDetail?) {
        participator ?: return
        val interval = view?.findViewById<TextView>(R.id.tv_date_time)
        if (participator.planIntervalMin == participator.planIntervalMax) {
            interval?.text = "初始时间：${readableTime(participator.planIntervalMin!!)}"
        } else {
            interval?.text = "初始时间：${readableTime(participator.planIntervalMin!!)}~${
                readableTime(
                    participator.planIntervalMax!!
                )
            }"
        }
    }

    /**
     * Splits a count of seconds into days, hours and minutes, dropping any leftover seconds. For
     * example, 90061 gives 1 day, which leaves 3661, then 1 hour and 1 minute, so the result is
     * "01天01小时01分".
     */
    private fun readableTime(interval: Int): String {
        val day = interval / 24 / 60 / 60
        val dayRemain = interval - day * 24 * 60 * 60
        val hour = dayRemain / 60 / 60
        val min = (dayRemain - hour * 60 * 60) / 60
        return String.format(Locale.getDefault(), "%02d天%02d小时%02d分", day, hour, min)
    }

    override fun planTypeName(): String {
        return "时间计划"
    }
}
