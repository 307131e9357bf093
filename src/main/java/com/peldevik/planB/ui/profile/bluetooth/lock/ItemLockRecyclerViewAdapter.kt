/*
 * Shows a fixed list of BluetoothLock items as rows of name and status text, and forwards a row
 * tap to an optional listener along with that row's lock. Rows are inflated from item_lock_list,
 * and each ViewHolder finds its two text views once when it is created.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R

/**
 * [RecyclerView.Adapter] that can display a [BluetoothLock].
 */
class ItemLockRecyclerViewAdapter(
    private val values: List<BluetoothLock>
) : RecyclerView.Adapter<ItemLockRecyclerViewAdapter.ViewHolder>() {

    // 单击事件监听器
    var onLockClickListener: NewLockAddDialog.OnLockClickListener? = null

    private var dateFormat: java.text.DateFormat? = null
    private var timeFormat: java.text.DateFormat? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lock_list, parent, false)

        dateFormat = android.text.format.DateFormat.getDateFormat(parent.context)
        timeFormat = android.text.format.DateFormat.getTimeFormat(parent.context)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        // A lock with no name shows the literal text "(null)" rather than an empty row.
        holder.nameTextView.text = item.name ?: "(null)"
        holder.statusTextView.text = item.statusCN
        // The listener field is read when the tap happens, not when the row is bound, so a
        // listener set after binding still gets the clicks.
        holder.itemView.setOnClickListener {
            // 触发单击事件
            onLockClickListener?.onLockClick(item)
        }
    }

    override fun getItemCount(): Int = values.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.tv_lock_name)
        /**
         * The status text goes into the view with id tv_lock_time.
         */
        val statusTextView: TextView = view.findViewById(R.id.tv_lock_time)

        override fun toString(): String {
            // Appends the status text shown in the row, to make holders easier to tell apart in
            // logs.
            return super.toString() + " '" + statusTextView.text + "'"
        }
    }

}
