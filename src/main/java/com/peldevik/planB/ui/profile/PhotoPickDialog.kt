/*
 * Bottom sheet offering a gallery option and a cancel option. Tapping gallery dismisses the sheet
 * and then reports choice 0 to onBottomPickListener, while cancel only dismisses. The owner has to
 * set the listener before a tap for the choice to reach it.
 */
package com.peldevik.planB.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.OnBottomPickListener

class PhotoPickDialog : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance(): PhotoPickDialog {
            return PhotoPickDialog()
        }
    }

    /**
     * When null, a gallery tap still dismisses the sheet but reports nothing.
     */
    var onBottomPickListener: OnBottomPickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val contentView = View.inflate(context, R.layout.dialog_photo_pick, null)
        contentView.findViewById<View>(R.id.tv_from_gallery).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        dialog.setContentView(contentView)
        // design_bottom_sheet is the Material sheet container; clearing its color lets the
        // inflated layout's own background show.
        val parent = dialog.window?.findViewById<View>(R.id.design_bottom_sheet)
        parent?.setBackgroundColor(contentView.context.resources.getColor(android.R.color.transparent))
        return dialog
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_from_gallery -> {
                dismiss()
                onBottomPickListener?.onBottomPick(0)
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }
}
