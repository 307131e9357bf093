/*
 * Presents a chooser of Bluetooth locks by reusing the add-lock dialog layout and NewLockAdapter,
 * retitled "选择设备". The host activity receives lock clicks only if it implements
 * NewLockAddDialog.OnLockClickListener. onAttach captures the host before onCreateDialog passes it
 * to the adapter; otherwise the adapter gets a null listener.
 */
package com.peldevik.planB.ui.plan.lock

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.ui.profile.bluetooth.lock.NewLockAddDialog

class BluetoothLockSelectDialog(): DialogFragment() {
    // The locks travel in the arguments, so the system can re-create the dialog with them.
    constructor(locks: List<BluetoothLock>) : this() {
        arguments = Bundle().apply { putParcelableArrayList("locks", ArrayList(locks)) }
    }
    /**
     * Read from the arguments on every access. A missing list yields an empty chooser, and
     * requireArguments throws if the fragment was built with the empty constructor and never given
     * arguments.
     */
    private val locks: List<BluetoothLock>
        get() = requireArguments().getParcelableArrayList<BluetoothLock>("locks") ?: emptyList()
    private var onLockClickListener: NewLockAddDialog.OnLockClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NewLockAddDialog.OnLockClickListener) {
            onLockClickListener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException when the fragment is not attached to an activity.
        return activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            // Inflated with a null parent because the AlertDialog, not a container, hosts the
            // view.
            val rootView = requireActivity().layoutInflater.inflate(R.layout.dialog_new_lock_add, null)
            builder.setView(rootView)
                .apply {
                    rootView.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                        dismiss()
                    }
                    rootView.findViewById<TextView>(R.id.tv_new_lock).text = "选择设备"
                    rootView.findViewById<RecyclerView>(R.id.rv_new_lock).apply {
                        layoutManager = LinearLayoutManager(activity)
                        val adapter = NewLockAddDialog.NewLockAdapter()
                        adapter.onLockClickListener = onLockClickListener
                        this.adapter = adapter
                        adapter.addLocks(locks)
                    }
                }

            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
