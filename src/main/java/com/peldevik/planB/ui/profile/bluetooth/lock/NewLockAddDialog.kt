/*
 * Shows a dialog that lists Bluetooth locks found by a live scan and passes the lock the user taps
 * to the host. Building the dialog starts LockManager.scan with the dialog as listener. Each
 * reported device that passes the name check is converted and appended to NewLockAdapter.
 * Dismissing the dialog stops the scan. A tap goes from the row through the adapter's listener,
 * which is copied from the host activity when the dialog is built.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R

import java.text.DateFormat
import java.util.Date

class NewLockAddDialog : DialogFragment(), LockManager.OnLockFoundListener {
    private var adapter: NewLockAdapter? = null
    /**
     * Set in onAttach only if the host implements OnLockClickListener; otherwise it stays null and
     * row taps do nothing.
     */
    private var onLockClickListener: OnLockClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLockClickListener) {
            onLockClickListener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails at once when the fragment has no activity, because both the builder and the
        // inflater need it.
        val context = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_new_lock_add, null)
        builder.setView(view)

        // Set the cancel button
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_new_lock)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The listener is copied into the adapter once, here; this works because onAttach runs
        // before onCreateDialog, but a later change to the dialog's field does not reach the
        // adapter.
        adapter = NewLockAdapter().apply {
            onLockClickListener = this@NewLockAddDialog.onLockClickListener
        }
        recyclerView.adapter = adapter

        // The scan starts while the dialog is still being built, so results can arrive before it
        // is shown; they only touch the adapter, which already exists at this point.
        findNewLock()

        return builder.create()
    }

    private fun findNewLock() {
        LockManager.scan(this)
    }

    override fun onLockFound(lock: BleDevice) {
        // A device with a null name never passes, because the safe calls yield null and null ==
        // true is false.
        if (lock.name?.uppercase()?.startsWith("") == true ||
            lock.name?.uppercase()?.startsWith("LOCK") == true ||
            lock.name?.uppercase()?.startsWith("OKGSS") == true
        )
            // Each report is appended without checking for an existing entry, so a device reported
            // more than once is listed more than once.
            adapter?.addLock(LockManager.toBluetoothLock(lock))
    }

    // Stop scanning when the dialog is dismissed
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops the scan so no more results reach the adapter after the dialog is gone.
        LockManager.stopScan()
    }

    /**
     * The end of the scan is ignored; rows already added stay listed until the dialog is
     * dismissed.
     */
    override fun onFinished() {
        // Do nothing
    }

    /**
     * Keeps found locks in arrival order and decides, for each row, whether it can be selected and
     * what label it shows.
     */
    class NewLockAdapter : RecyclerView.Adapter<NewLockViewHolder>() {
        private var locks: MutableList<BluetoothLock> = mutableListOf()
        var onLockClickListener: OnLockClickListener? = null
        private var dateFormat: DateFormat? = null
        private var timeFormat: DateFormat? = null

        fun addLock(lock: BluetoothLock) {
            locks.add(lock)
            notifyDataSetChanged()
        }

        fun addLocks(locks: List<BluetoothLock>) {
            this.locks.addAll(locks)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewLockViewHolder {
            // Both formats follow the device locale and are rebuilt for every new holder;
            // onBindViewHolder reads them and relies on this having run first.
            dateFormat = android.text.format.DateFormat.getDateFormat(parent.context)
            timeFormat = android.text.format.DateFormat.getTimeFormat(parent.context)
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_new_lock, parent, false)
            return NewLockViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: NewLockViewHolder, position: Int) {
            val lock = locks[position]

            // The order of checks matters: a lock with a plan code is disabled and shows only its
            // name, even when its status is "2".
            if (!lock.planCode.isNullOrBlank()) {
                holder.nameTextView.text = lock.name ?: "(null)"
                holder.itemView.isEnabled = false
            } else if (lock.status != "2") {
                holder.itemView.isEnabled = true
                holder.nameTextView.text = lock.name ?: "(null)"
            } else {
                holder.itemView.isEnabled = false
                // frozenNum is a day count turned into milliseconds, then added to
                // frozenStartDate. For frozenNum 3 this is 3 × 1000 × 60 × 60 × 24 = 259,200,000
                // ms. A null count is taken as 0 days, and a null start date gives a timestamp of
                // 0L.
                val milliseconds = (lock.frozenNum ?: 0) * 1000 * 60 * 60 * 24
                val timestamp = lock.frozenStartDate?.plus(milliseconds) ?: 0L

                // The label is the name followed directly by the locale date, then a space, then
                // the locale time of that timestamp.
                holder.nameTextView.text =
                    "${lock.name ?: "(null)"}${dateFormat?.format(Date(timestamp))} ${
                        timeFormat?.format(
                            Date(
                                timestamp
                            )
                        )
                    }"
            }

            holder.macTextView.text = lock.mac

            // The listener is set on every bind, whatever the enabled state, and it passes the
            // lock bound at this position.
            holder.itemView.setOnClickListener {
                onLockClickListener?.onLockClick(lock)
            }
        }


        override fun getItemCount(): Int {
            return locks.size
        }
    }

    /**
     * Finds the name and MAC views once for each inflated row, so binding does not search the
     * layout again.
     */
    class NewLockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.tv_lock_name)
        val macTextView: TextView = itemView.findViewById(R.id.tv_lock_mac)
    }

    /**
     * Implemented by the host activity to receive the lock the user taps.
     */
    interface OnLockClickListener {
        fun onLockClick(lockClick: BluetoothLock)
    }
}
