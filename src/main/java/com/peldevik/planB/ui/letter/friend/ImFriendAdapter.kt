/*
 * Feeds the friend list to a GroupedRecyclerViewAdapter. Each PinyinFriend in pinyinFriends
 * becomes one group, with a header that shows its letter and one child row per friend, and no
 * group has a footer. The owning activity replaces the list contents and calls notifyDataChanged,
 * and clicks on child rows go to onImFriendClickListener.
 */
package com.peldevik.planB.ui.letter.friend

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.com.landezo.im.ImHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import com.donkingliang.groupedadapter.holder.BaseViewHolder
import com.peldevik.planB.R
import com.peldevik.planB.web.http.ImFriend

class ImFriendAdapter(private val activity: AppCompatActivity) : GroupedRecyclerViewAdapter(activity) {
    /**
     * Group and child positions index straight into this list, so its contents must not change
     * between a data notification and binding.
     */
    var pinyinFriends = mutableListOf<PinyinFriend>()
    var onImFriendClickListener: OnImFriendClickListener? = null

    interface OnImFriendClickListener {
        fun onImFriendClick(imFriend: ImFriend)
    }

    override fun getGroupCount(): Int {
        return pinyinFriends.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return pinyinFriends[groupPosition].friends.size
    }

    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return false
    }

    override fun getHeaderLayout(viewType: Int): Int {
        return R.layout.item_friend_head
    }

    override fun getFooterLayout(viewType: Int): Int {
        // This would be used only if hasFooter returned true, which it never does here, so 0 is
        // never used as a layout.
        return 0
    }

    override fun getChildLayout(viewType: Int): Int {
        return R.layout.item_friend_content
    }

    override fun onBindHeaderViewHolder(holder: BaseViewHolder, groupPosition: Int) {
        holder.get<TextView>(R.id.tv_pinyin).text = pinyinFriends[groupPosition].pinyin
    }

    override fun onBindFooterViewHolder(holder: BaseViewHolder, groupPosition: Int) {}

    override fun onBindChildViewHolder(holder: BaseViewHolder, groupPosition: Int, childPosition: Int) {
        val imFriend: ImFriend = pinyinFriends[groupPosition].friends[childPosition]
        val iv = holder.get<ImageView>(R.id.iv_friend_avatar)
        val starFlag = holder.get<ImageView>(R.id.iv_friend_star)
        // Glide.with(iv) ties the load to the view, so a recycled row's earlier request is
        // replaced; the corner radius comes from ImHelper.dp2px with 6f.
        Glide.with(iv).load(imFriend.headImg)
            .placeholder(R.drawable.ic_letter_avatar_default)
            .error(R.drawable.ic_letter_avatar_default)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(ImHelper.dp2px(activity, 6f))))
            .into(iv)
        holder.get<TextView>(R.id.tv_friend_nick_name).text = imFriend.name
        // The listener is set again on each bind so a recycled row reports the friend it now
        // shows; while no listener is set, clicks do nothing.
        holder.itemView.setOnClickListener {
            onImFriendClickListener?.onImFriendClick(imFriend)
        }
        // Both branches set visibility because a recycled row may still show the star from its
        // previous friend; only a starFlag of 1 shows it.
        if (imFriend.starFlag == 1) {
            starFlag?.visibility = View.VISIBLE
        } else {
            starFlag?.visibility = View.GONE
        }
    }
}
