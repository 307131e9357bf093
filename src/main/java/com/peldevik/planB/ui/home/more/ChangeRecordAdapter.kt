/*
 * RecyclerView adapter for change records. Each row shows the creation time through the two
 * injected formats, date and time separately. It also shows the record type followed by a
 * full-width colon, and the user name in red in front of the log text, rendered as HTML. Rows come
 * from MyListAdapter's items.
 */
package com.peldevik.planB.ui.home.more

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.ui.MyListAdapter
import java.text.DateFormat
import java.util.Date

class ChangeRecordAdapter(
    private val dateFormat: DateFormat,
    private val timeFormat: DateFormat
) : MyListAdapter<ChangeRecordViewModel.Record, ChangeRecordAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_plan_change_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null items list or entry falls back: the time becomes the current time and the user
        // name becomes empty.
        val item = items?.get(position)

        holder.dateTextView.text = dateFormat.format(Date(item?.createDate ?: System.currentTimeMillis()))
        holder.timeTextView.text = timeFormat.format(Date(item?.createDate ?: System.currentTimeMillis()))
        holder.statusTextView.text = item?.type + "："
        // Only the user name sits inside the red font tag; the log is added directly after it and
        // parsed as part of the same HTML string.
        holder.contentTextView.text = Html.fromHtml(
            "<font color='#E31414'>" + (item?.userName ?: "") + "</font>" + item?.log
        )
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val dateTextView: TextView = mView.findViewById(R.id.tv_record_date)
        val timeTextView: TextView = mView.findViewById(R.id.tv_record_time)
        val statusTextView: TextView = mView.findViewById(R.id.tv_status)
        val contentTextView: TextView = mView.findViewById(R.id.tv_record_content)
    }

}
