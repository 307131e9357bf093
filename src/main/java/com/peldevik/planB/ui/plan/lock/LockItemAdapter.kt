/*
 * Feeds a Spinner of Bluetooth locks from a fixed list, with a compact row for the selected item
 * and a fuller row in the drop-down. Closed-state rows are recycled through a ViewHolder kept in
 * the view tag, while drop-down rows are inflated anew on each call. When
 * BluetoothLockCreateActivity.checkLockNeedSelect approves the create type and plan flag, locks
 * whose status is neither "1" nor "3" appear disabled, with their status text.
 */
package com.peldevik.planB.ui.plan.lock

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock

class LockItemAdapter(
    private val context: Context,
    private val createTye: String,
    private val createPlan: Boolean,
    private val locks: List<BluetoothLock>
) : BaseAdapter() {

    // 日期和时间的格式器
    private var dateFormat = android.text.format.DateFormat.getDateFormat(context)
    private var timeFormat = android.text.format.DateFormat.getTimeFormat(context)

    override fun getCount(): Int {
        return locks.size
    }

    override fun getItem(position: Int): BluetoothLock {
        return locks[position]
    }

    override fun getItemId(position: Int): Long {
        // Positions double as IDs, so they stay stable only while the list is unchanged.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        // A recycled view already carries its ViewHolder in the tag, so the lookup by id runs only
        // on first inflation.
        if (convertView == null) {
            // 加载自定义布局，用于 spinner 选中项的显示
            view = LayoutInflater.from(context).inflate(R.layout.item_bluetooth_lock_spinner, parent, false)
            holder = ViewHolder(
                nameTextView = view.findViewById(android.R.id.text1)
            )
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // A lock without a name shows the literal text "(null)".
        holder.nameTextView.text = locks[position].name ?: "(null)"
        return view
    }

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_bluetooth_lock_drop_down, parent, false)
        val tvLockName: TextView = view.findViewById(R.id.tv_lock_name)
        val lock = locks[position]
        val lockNameText = if (BluetoothLockCreateActivity.checkLockNeedSelect(
                createTye,
                createPlan
            )
        ) {
            if (!arrayOf("1", "3")
                    .contains(lock.status)
            ) {
                // A disabled but clickable row consumes its own taps, so the spinner's list does
                // not select the lock. For example, name "A" with status "2" and status text "使用中"
                // reads "A（使用中）".
                view.isEnabled = false
                view.isClickable = true
                (lock.name ?: "(null)") + (if (lock.statusCN.isNullOrBlank()) "" else "（${lock.statusCN}）")
            } else {
                view.isEnabled = true
                // Not clickable, so taps fall through to the list and select the lock.
                view.isClickable = false
                lock.name ?: "(null)"
            }
        } else {
            lock.name ?: "(null)"
        }
        tvLockName.text = lockNameText
        return view
    }

    data class ViewHolder(
        val nameTextView: TextView
    )
}
