/*
 * Shows the result of a card pick as a dialog. show() stores the description and the card name as
 * fragment arguments, and onCreate reads them back. onCreateDialog inflates the layout, fills in
 * the description, picks the large card image from the name, and wires the OK button to dismiss.
 * onStart then widens the window to the display width and makes its background transparent.
 */
package com.peldevik.planB.ui.home

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.peldevik.planB.R

class CardPickupResultFragment : DialogFragment() {

    /**
     * These fields are filled in onCreate. Because onCreate runs before onCreateDialog, the values
     * are ready when the views are populated.
     */
    private var paramCardName: String? = null
    private var paramDesc: String? = null

    /**
     * The values come from the arguments Bundle, so they are restored the same way when the
     * fragment is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramDesc = it.getString(ARG_PARAM_CARD_DESC)
            paramCardName = it.getString(ARG_PARAM_CARD_NAME)
        }
    }

    override fun onStart() {
        super.onStart()
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // The width becomes the display width in pixels. The height keeps the window's current
        // attributes value, or 0 when that is unavailable.
        dialog?.window?.setLayout(displayMetrics.widthPixels, dialog?.window?.attributes?.height ?: 0)
        // Replacing the default window background with a transparent one leaves only the inflated
        // layout's own drawing visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * This throws IllegalStateException when the fragment is not attached to an activity.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Get the layout inflater
            val inflater = requireActivity().layoutInflater
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            val rootView = inflater.inflate(R.layout.fragment_card_pickup_resut, null)

            val tvCardDesc: TextView = rootView.findViewById(R.id.tv_card_desc)
            tvCardDesc.text = paramDesc

            val ivBg = rootView.findViewById<ImageView>(R.id.tv_card)
            // Six names map to coloured images and "reset" maps to the grey image. Any other name,
            // including null, shows the user card image.
            when(paramCardName) {
                "black" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_black_large)
                }
                "red" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_red_large)
                }
                "blue" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_blue_large)
                }
                "green" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_green_large)
                }
                "yellow" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_yellow_large)
                }
                "purple" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_purple_large)
                }
                "reset" -> {
                    ivBg.setImageResource(R.drawable.img_home_card_grey_large)
                }
                else -> {
                    ivBg.setImageResource(R.drawable.img_home_card_user_large)
                }
            }

            val btnOk: TextView = rootView.findViewById(R.id.btn_ok)
            btnOk.setOnClickListener {
                // DialogFragment.dismiss closes the dialog and also removes this fragment from its
                // manager.
                this.dismiss()
            }
            builder.setView(rootView)
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    companion object {

        private const val ARG_PARAM_CARD_DESC = "arg_param_card_desc"
        private const val ARG_PARAM_CARD_NAME = "arg_param_card_name"

        @JvmStatic
        fun show(desc: String, name: String, fragmentManager: FragmentManager) {
            val fragment = CardPickupResultFragment()
            val args = Bundle()
            args.putString(ARG_PARAM_CARD_DESC, desc)
            args.putString(ARG_PARAM_CARD_NAME, name)
            fragment.arguments = args
            // Every call adds a new instance under the tag "d_card_pickup". A dialog that is
            // already showing is not checked for first.
            fragment.show(fragmentManager, "d_card_pickup")
        }
    }
}
