/*
 * Feeds a RecyclerView with VipBanner rows: onCreateViewHolder inflates item_vip_about into a
 * VipAboutViewHolder, and onBindViewHolder copies the icon, title and content of the item at each
 * position into that holder's views.
 */
package com.peldevik.planB.ui.profile.vip

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R

class VipAboutAdapter(private val list: List<VipBanner>) :
        RecyclerView.Adapter<VipAboutViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VipAboutViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vip_about, parent, false)
        return VipAboutViewHolder(view)
    }

    override fun onBindViewHolder(holder: VipAboutViewHolder, position: Int) {
        // The position comes from RecyclerView and stays below getItemCount, which returns
        // list.size, so this index is in range.
        val vipBanner = list[position]
        holder.iconImageView.setImageResource(vipBanner.icon)
        holder.titleTextView.text = vipBanner.title
        holder.descTextView.text = vipBanner.content
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
