/*
 * Shows a bottom-sheet menu with delete, pre-unlock and cancel entries, and reports the chosen
 * entry to a listener as an index. Callers use show, which puts the listener on a new dialog
 * before showing it under a fixed tag. onCreateDialog inflates the layout, wires all three entries
 * to onClick, and makes the sheet container's background transparent.
 */
package com.peldevik.planB.ui.main

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.OnBottomPickListener

class PlanActionDialog : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Held only in this field, so a dialog the system recreates comes back with it null; picks are
     * then dropped, because the call is null-safe.
     */
    var onBottomPickListener: OnBottomPickListener? = null
    companion object {
        fun show(fm: FragmentManager, onBottomPickListener: OnBottomPickListener) {
            val dialog = PlanActionDialog()
            dialog.onBottomPickListener = onBottomPickListener
            dialog.show(fm, "d_bottom_plan")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val contentView = View.inflate(context, R.layout.dialog_plan_action, null)

        contentView.findViewById<View>(R.id.tv_plan_delete).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_plan_pre_unlock).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)

        dialog.setContentView(contentView)
        val window = dialog.window
        //修改背景颜色
        window?.findViewById<View>(com.peldevik.planB.R.id.design_bottom_sheet)?.setBackgroundColor(
            contentView.context.resources.getColor(android.R.color.transparent)
        )
        return dialog
    }

    /**
     * Dismisses before notifying; delete reports 0, pre-unlock reports 1, and cancel reports
     * nothing.
     */
    override fun onClick(v: View?) {
        val id: Int? = v?.id
        when {
            id == R.id.tv_plan_delete -> {
                dismiss()
                onBottomPickListener?.onBottomPick(0)
            }
            id == R.id.tv_plan_pre_unlock -> {
                dismiss()
                onBottomPickListener?.onBottomPick(1)
            }
            id == R.id.tv_cancel -> dismiss()
        }
    }
}
