/*
 * Info panel for card-type plans. doView fills it from a PlanDetail, setting the unlock-count text
 * and making card icons visible. The red and green icons are always shown, and each other icon
 * appears only when its flag equals "1". Icons are only ever made visible here and never hidden
 * again, so any hidden state comes from the layout. newInstance stores the plan id and the admin
 * flag under the keys "plan_id" and "page_admin".
 */
package com.peldevik.planB.ui.home.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.PlanDetail

class InfoCardFragment : AbsInfoFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_info_card, container, false)
    }

    override fun planTypeName(): String =
        "卡牌计划"

    override fun doView(participator: PlanDetail?) {
        // A null detail leaves the panel unchanged.
        participator ?: return
        view?.findViewById<TextView>(R.id.tv_unlock_need_card)?.apply {
            // Missing counts print as 0; for example, cardEnd null and cardGreen 5 give "（0/5）".
            text = "开锁需要绿卡：（${participator.cardEnd ?: 0}/${participator.cardGreen ?: 0}）"
        }

        view?.findViewById<ImageView>(R.id.iv_home_card_red)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.iv_home_card_green)?.visibility = View.VISIBLE

        // The flags are strings, so null or any value other than "1" leaves the icon as it is.
        if (participator.cardYellowFlag == "1") {
            view?.findViewById<ImageView>(R.id.iv_home_card_yellow)?.visibility = View.VISIBLE
        }

        if (participator.cardBlueFlag == "1") {
            view?.findViewById<ImageView>(R.id.iv_home_card_blue)?.visibility = View.VISIBLE
        }

        if (participator.cardPurpleFlag == "1") {
            view?.findViewById<ImageView>(R.id.iv_home_card_purple)?.visibility = View.VISIBLE
        }

        if (participator.cardBlackFlag == "1") {
            view?.findViewById<ImageView>(R.id.iv_home_card_black)?.visibility = View.VISIBLE
        }

        // The reset flag controls the grey icon.
        if (participator.cardResetFlag == "1") {
            view?.findViewById<ImageView>(R.id.iv_home_card_grey)?.visibility = View.VISIBLE
        }

        // The custom1 flag controls the user icon.
        if (participator.cardCustom1Flag == "1") {
            view?.findViewById<ImageView>(R.id.iv_home_card_user)?.visibility = View.VISIBLE
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(planId: String, isAdminPage: Boolean) =
            InfoCardFragment().apply {
                arguments = Bundle().apply {
                    putString("plan_id", planId)
                    putBoolean("page_admin", isAdminPage)
                }
            }
    }
}
