/*
 * Fills a conversation row from an EMConversation. It reads the peer's cached profile through
 * ImHelper.loadUserInfo, which may also start a background refresh. The style fields are set by
 * the list layout and are applied on every bind, so a restyle takes effect when rows are bound
 * again.
 */
package cn.com.landezo.im.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.com.landezo.im.ImHelper

import com.bumptech.glide.Glide
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo
import com.hyphenate.easeui.widget.EaseImageView
import com.peldevik.planB.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Binds one conversation row: the peer's cached avatar and nickname (the IM id while none is
 * cached), the last message with its time, and a delete button.
 */
class EaseDefaultConversationDelegate {

    /**
     * Gets the tapped view and the row's adapter position, read at click time.
     */
    interface OnItemDeleteListener {
        fun onItemDelete(view: View?, position: Int)
    }

    /**
     * Pixels. 0 or less keeps the size from the layout.
     */
    var avatarSize = 0f
    var avatarShapeType = EaseImageView.ShapeType.NONE
    var avatarRadius = 0
    /**
     * Null keeps the text colour from the layout.
     */
    var titleTextColor: Int? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Created in code rather than inflated. init adds it to fl_conversation_avatar, filling
         * that container.
         */
        val avatar: EaseImageView = EaseImageView(itemView.context)
        val name: TextView = itemView.findViewById(R.id.tv_conversation_name)
        val message: TextView = itemView.findViewById(R.id.tv_conversation_message)
        val time: TextView = itemView.findViewById(R.id.tv_conversation_time)
        val delete: View = itemView.findViewById(R.id.tv_conversation_delete)

        init {
            val holder = itemView.findViewById<ViewGroup>(R.id.fl_conversation_avatar)
            holder.addView(avatar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_im_conversation, parent, false))
    }

    fun onBindViewHolder(holder: ViewHolder, info: EaseConversationInfo, deleteListener: OnItemDeleteListener?) {
        // Rows whose info is not an EMConversation are left untouched.
        val conversation = info.info as? EMConversation ?: return
        // Returns the cached profile or null, and may start a fetch. A profile fetched this way
        // only shows after the row is bound again.
        val user = ImHelper.loadUserInfo(conversation.conversationId())
        // A blank nickname such as "  " falls back to the conversation id, like a missing profile
        // does.
        holder.name.text = user?.nickName?.takeIf { it.isNotBlank() } ?: conversation.conversationId()
        titleTextColor?.let { holder.name.setTextColor(it) }
        val last = conversation.lastMessage
        holder.message.text = last?.body?.message ?: ""
        // Month-day and 24-hour time, with no year, built as a new formatter on each bind.
        holder.time.text = if (last == null) "" else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(last.msgTime))
        if (avatarSize > 0) {
            // Resizes the avatar's container, not the image. The size is truncated, so 120.7f
            // becomes 120 px.
            holder.avatar.parent.let { (it as View).layoutParams.apply { width = avatarSize.toInt(); height = avatarSize.toInt() } }
        }
        // The enum's ordinal is passed as the shape code.
        holder.avatar.setShapeType(avatarShapeType.ordinal)
        holder.avatar.setRadius(avatarRadius)
        // A null or failing avatar URL ends in the default avatar drawable.
        Glide.with(holder.avatar).load(user?.avatar)
            .placeholder(R.drawable.ic_letter_avatar_default)
            .error(R.drawable.ic_letter_avatar_default)
            .into(holder.avatar)
        // The position is read at click time, so it stays right after earlier rows are removed.
        holder.delete.setOnClickListener { deleteListener?.onItemDelete(it, holder.bindingAdapterPosition) }
    }
}
