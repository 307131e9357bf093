/*
 * Dialog that asks for a new lock name and hands it to the host activity. onAttach stores the host
 * as the listener, and onCreateDialog then inflates the layout and wires the OK and cancel views.
 * The text field is read only when OK is tapped, so the name is always the latest input.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.peldevik.planB.R

class BleLockNameModifyDialog : DialogFragment() {

    private var onNameModifyListener: OnNameModifyListener? = null

    interface OnNameModifyListener {
        fun onNameChange(name:String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnNameModifyListener, or this cast throws ClassCastException
        // when the dialog attaches.
        onNameModifyListener = context as OnNameModifyListener
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater;
            val view = inflater.inflate(R.layout.dialog_ble_lock_name_modify, null)
            val et = view.findViewById<EditText>(R.id.et_lock_name)
            // Dismisses first, then passes the text exactly as typed, so an empty field yields an
            // empty name and no trimming is done.
            view.findViewById<View>(R.id.tv_ok).setOnClickListener {
                dismiss()
                onNameModifyListener?.onNameChange(et.text.toString())
            }
            view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                dismiss()
            }
            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
