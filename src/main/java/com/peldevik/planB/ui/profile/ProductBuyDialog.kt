/*
 * Bottom sheet with two purchase options and a cancel option. After dismissing,
 * tv_bluetooth_box_buy reports 0 and tv_bluetooth_buy reports 1 to onBottomPickListener, while
 * cancel only dismisses. The caller tells the two picks apart by that number alone.
 */
package com.peldevik.planB.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.OnBottomPickListener

class ProductBuyDialog : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance(): ProductBuyDialog {
            return ProductBuyDialog()
        }
    }

    /**
     * When null, both purchase taps still dismiss the sheet but report nothing.
     */
    var onBottomPickListener: OnBottomPickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val contentView = View.inflate(context, R.layout.dialog_product_buy, null)
        contentView.findViewById<View>(R.id.tv_bluetooth_box_buy).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_bluetooth_buy).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        dialog.setContentView(contentView)
        // Makes the Material sheet container transparent so the layout's own background and shape
        // show through.
        val parent = dialog.window?.findViewById<View>(R.id.design_bottom_sheet)
        parent?.setBackgroundColor(contentView.context.resources.getColor(android.R.color.transparent))
        return dialog
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_bluetooth_box_buy -> {
                // The sheet is dismissed before the callback, so a listener that opens another
                // screen does so while the sheet closes.
                dismiss()
                onBottomPickListener?.onBottomPick(0)
            }
            R.id.tv_bluetooth_buy -> {
                dismiss()
                onBottomPickListener?.onBottomPick(1)
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }
}
