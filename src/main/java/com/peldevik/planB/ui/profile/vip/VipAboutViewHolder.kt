/*
 * Holds the three views of one item_vip_about row, so VipAboutAdapter can set them on each bind
 * without searching the layout again.
 */
package com.peldevik.planB.ui.profile.vip

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R

class VipAboutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val iconImageView: ImageView

    val titleTextView: TextView

    val descTextView: TextView

    /**
     * These lookups run once, when the holder is created.
     */
    init {
        iconImageView = itemView.findViewById(R.id.iv_vip_icon)
        titleTextView = itemView.findViewById(R.id.tv_vip_title)
        descTextView = itemView.findViewById(R.id.tv_vip_desc)
    }
}
