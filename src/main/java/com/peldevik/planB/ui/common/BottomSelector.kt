/*
 * Shows a two-wheel picker in a bottom sheet and reports the pair of chosen indices. The companion
 * show packs both item arrays and the title into the fragment's arguments, sets the listener on
 * the instance and shows it. onCreateDialog later reads those arguments back to fill the wheels.
 * Each wheel's selection callback writes its own index field. OK passes both fields to the
 * listener and dismisses, while Cancel only dismisses.
 */
package com.peldevik.planB.ui.common

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.peldevik.planB.R
import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.base.WheelItemView

class BottomSelector : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Both start at 0, so a wheel whose selection callback never fires is reported as index 0.
     */
    private var item1SelectedIndex = 0
    private var item2SelectedIndex = 0

    /**
     * Set directly by show rather than through arguments; when null, OK only dismisses.
     */
    var onItemsSelectedListener: OnItemsSelectedListener? = null

    interface OnItemsSelectedListener {
        fun onItemsSelected(index1: Int, index2: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val view = View.inflate(context, R.layout.dialog_bottom_selector, null)
        val title = view.findViewById<TextView>(R.id.tv_title)
        title.text = arguments?.getString("selector_title")
        val wvSelector1 = view.findViewById<WheelItemView>(R.id.wv_selector_1)
        val wvSelector2 = view.findViewById<WheelItemView>(R.id.wv_selector_2)
        val sheetDialog = dialog as BottomSheetDialog
        // With hiding and dragging off, the sheet cannot be swiped shut.
        sheetDialog.behavior.apply {
            isHideable = false
            isDraggable = false
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_ok).setOnClickListener(this)
        // The keys must match those written by show, and the cast relies on the arguments being
        // present.
        wvSelector1.setItems(arguments?.getParcelableArray("selector_items_1") as Array<WheelItem>)
        wvSelector1.setOnSelectedListener { _, index ->
            item1SelectedIndex = index
        }
        wvSelector2.setItems(arguments?.getParcelableArray("selector_items_2") as Array<WheelItem>)
        wvSelector2.setOnSelectedListener { _, index ->
            item2SelectedIndex = index
        }

        sheetDialog.setContentView(view)
        // After setContentView, the sheet's design_bottom_sheet container is found and made
        // transparent so the inflated layout's own background is what shows.
        val bottomSheet = sheetDialog.window?.findViewById<View>(com.peldevik.planB.R.id.design_bottom_sheet)
        bottomSheet?.setBackgroundColor(view.context.resources.getColor(android.R.color.transparent))
        return dialog
    }

    override fun onClick(v: View?) {
        // Only the two buttons registered above reach this; any other id is ignored.
        when (v?.id) {
            R.id.tv_ok -> {
                // Reports the last recorded indices, e.g. (2, 0) if only the first wheel was moved
                // to its third item.
                onItemsSelectedListener?.onItemsSelected(item1SelectedIndex, item2SelectedIndex)
                dismiss()
            }
            R.id.tv_cancel -> dismiss()
            else -> {

            }
        }
    }

    companion object {

        /**
         * The separate T and U let the two wheels take different WheelItem subtypes.
         */
        fun <T: WheelItem, U: WheelItem> show(
            fm: FragmentManager,
            items1: Array<T>,
            items2: Array<U>,
            onItemsSelectedListener: OnItemsSelectedListener,
            title: String = "请选择"
        ) {
            val wheel = BottomSelector()
            val bundle = Bundle()
            bundle.putParcelableArray("selector_items_1", items1)
            bundle.putParcelableArray("selector_items_2", items2)
            bundle.putString("selector_title", title)
            wheel.arguments = bundle
            wheel.onItemsSelectedListener = onItemsSelectedListener
            wheel.show(fm, "d_bottom_selector")
        }

    }

}
