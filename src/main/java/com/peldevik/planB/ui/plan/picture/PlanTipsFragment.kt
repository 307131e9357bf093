/*
 * Shows a dialog with up to four tip texts carried in the fragment arguments. The companion show()
 * packs the texts into a Bundle under four keys and shows the dialog under a fixed tag.
 * onCreateDialog reads them back into an inflated layout, always setting the first tip and hiding
 * any of the other three that is null or blank. onStart then stretches the created window to the
 * display width and clears its background.
 */
package com.peldevik.planB.ui.plan.picture

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.peldevik.planB.R

/**
 * 计划提示弹窗, 最多显示四条提示, 空白的提示隐藏
 */
class PlanTipsFragment : DialogFragment() {

    companion object {

        /**
         * These keys are written by show() and read by onCreateDialog, so both sides must use the
         * same constant or the tip will read as null.
         */
        const val ARG_PARAM_TIPS_1 = "param_tips_1"
        const val ARG_PARAM_TIPS_2 = "param_tips_2"
        const val ARG_PARAM_TIPS_3 = "param_tips_3"
        const val ARG_PARAM_TIPS_4 = "param_tips_4"

        fun show(
            fragmentManager: FragmentManager,
            tips1: CharSequence,
            tips2: CharSequence? = null,
            tips3: CharSequence? = null,
            tips4: CharSequence? = null
        ) {
            val dialog = PlanTipsFragment()
            val bundle = Bundle()
            // Tips go into the arguments Bundle rather than fields, so the texts are still there
            // when the fragment is recreated; null optional tips are stored as null and hidden
            // later.
            bundle.putCharSequence(ARG_PARAM_TIPS_1, tips1)
            bundle.putCharSequence(ARG_PARAM_TIPS_2, tips2)
            bundle.putCharSequence(ARG_PARAM_TIPS_3, tips3)
            bundle.putCharSequence(ARG_PARAM_TIPS_4, tips4)
            dialog.arguments = bundle
            dialog.show(fragmentManager, "d_plan_tips")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails with IllegalStateException when the fragment has no activity; otherwise the
        // lambda's last expression, the created AlertDialog, is the result.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater;

            val view = inflater.inflate(R.layout.dialog_plan_tips, null)
            val tv1 = view.findViewById<TextView>(R.id.tv_tips1)
            val tv2 = view.findViewById<TextView>(R.id.tv_tips2)
            val tv3 = view.findViewById<TextView>(R.id.tv_tips3)
            val tv4 = view.findViewById<TextView>(R.id.tv_tips4)
            // The first tip is set without any check, so a null or blank first tip leaves an empty
            // but still visible TextView.
            tv1.text = arguments?.getCharSequence(ARG_PARAM_TIPS_1)
            val textTip2 = arguments?.getCharSequence(ARG_PARAM_TIPS_2)
            // isNullOrBlank also treats whitespace-only text as empty, and GONE removes the view
            // from layout so it takes no space.
            if (!textTip2.isNullOrBlank()) {
                tv2.text = textTip2
            } else {
                tv2.visibility = View.GONE
            }
            val textTip3 = arguments?.getCharSequence(ARG_PARAM_TIPS_3)
            if (!textTip3.isNullOrBlank()) {
                tv3.text = textTip3
            } else {
                tv3.visibility = View.GONE
            }
            val textTip4 = arguments?.getCharSequence(ARG_PARAM_TIPS_4)
            if (!textTip4.isNullOrBlank()) {
                tv4.text = textTip4
            } else {
                tv4.visibility = View.GONE
            }

            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onStart() {
        super.onStart()
        val displayMetrics = DisplayMetrics()
        // With no activity the metrics keep their zero defaults.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // Width becomes the full display width in pixels; height keeps the window's current
        // attribute value, or 0 when the window has no attributes.
        dialog?.window?.setLayout(
            displayMetrics.widthPixels,
            dialog?.window?.attributes?.height ?: 0
        )

        // Replaces the default dialog window background with a transparent one, so only the
        // inflated layout is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
