/*
 * Shows the conversation list in a RecyclerView. Call init() before any rows can appear. The
 * setters only store listeners and style values: the adapter reads the listeners when a row is
 * bound or touched, and the style values go to the shared delegate. loadDefaultData() rebuilds
 * items from the chat manager on the main thread and redraws the whole list. deleteConversation()
 * removes one row from this list only and does not call the chat manager.
 */
package cn.com.landezo.im.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Menu
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hyphenate.chat.EMClient
import com.hyphenate.easeui.interfaces.OnItemClickListener
import com.hyphenate.easeui.interfaces.OnPopupMenuItemClickListener
import com.hyphenate.easeui.interfaces.OnPopupMenuPreShowListener
import com.hyphenate.easeui.modules.conversation.interfaces.OnConversationChangeListener
import com.hyphenate.easeui.modules.conversation.interfaces.OnConversationLoadListener
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo
import com.hyphenate.easeui.widget.EaseImageView

/**
 * The local conversations that hold messages, latest first. Rows are bound by
 * [EaseDefaultConversationDelegate]; a long press shows the default menu when it is enabled.
 */
class EaseConversationListLayout(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * Backing list of the adapter. loadDefaultData rebuilds it whole, and deleteConversation
     * removes single entries.
     */
    private val items = mutableListOf<EaseConversationInfo>()
    /**
     * One delegate serves every row, so the avatar and title setters below change all rows bound
     * after the call. Rows already on screen keep their old style until they are bound again.
     */
    private val delegate = EaseDefaultConversationDelegate()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read on each long press, so toggling it takes effect without rebinding any row.
     */
    private var showDefaultMenu = true
    private var itemClickListener: OnItemClickListener? = null
    /**
     * The click and menu listeners are read when the event fires. This one is instead handed to
     * the delegate at bind time, so rows bound before it is set keep the old value.
     */
    private var itemDeleteListener: EaseDefaultConversationDelegate.OnItemDeleteListener? = null
    private var menuItemClickListener: OnPopupMenuItemClickListener? = null
    private var menuPreShowListener: OnPopupMenuPreShowListener? = null
    private var loadListener: OnConversationLoadListener? = null
    private var changeListener: OnConversationChangeListener? = null

    /**
     * The adapter reads items live, so data loaded before this call still shows once the adapter
     * is set.
     */
    fun init() {
        layoutManager = LinearLayoutManager(context)
        adapter = ConversationAdapter()
    }

    fun showItemDefaultMenu(show: Boolean) {
        showDefaultMenu = show
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun setOnItemDeleteListener(listener: EaseDefaultConversationDelegate.OnItemDeleteListener) {
        itemDeleteListener = listener
    }

    fun setOnPopupMenuItemClickListener(listener: OnPopupMenuItemClickListener) {
        menuItemClickListener = listener
    }

    fun setOnPopupMenuPreShowListener(listener: OnPopupMenuPreShowListener) {
        menuPreShowListener = listener
    }

    fun setOnConversationLoadListener(listener: OnConversationLoadListener) {
        loadListener = listener
    }

    fun setOnConversationChangeListener(listener: OnConversationChangeListener) {
        changeListener = listener
    }

    /** Reloads from the chat manager, on the main thread (it may be called from SDK callbacks). */
    @SuppressLint("NotifyDataSetChanged")
    fun loadDefaultData() {
        // Posted even when already on the main thread, so items and the adapter change only there.
        mainHandler.post {
            // Conversations without a last message are dropped, and the rest are sorted newest
            // first. Example: last messages at times 100, 300 and 200 give the order 300, 200,
            // 100.
            val conversations = EMClient.getInstance().chatManager().allConversations.values.toList()
                .filter { it.lastMessage != null }
                .sortedByDescending { it.lastMessage.msgTime }
            items.clear()
            conversations.forEach { items.add(EaseConversationInfo().apply { info = it }) }
            adapter?.notifyDataSetChanged()
            // The listener gets a copy, so later changes to items do not alter what it received.
            loadListener?.loadDataFinish(items.toList())
        }
    }

    /**
     * Nothing happens when info is null or not in the list, because remove returns false and no
     * notify is sent.
     */
    fun deleteConversation(position: Int, info: EaseConversationInfo?) {
        if (info != null && items.remove(info)) {
            adapter?.notifyItemRemoved(position)
            changeListener?.notifyAllChange()
        }
    }

    /**
     * Returns null for any out-of-range index, including -1 (NO_POSITION).
     */
    fun getItem(position: Int): EaseConversationInfo? = items.getOrNull(position)

    fun setAvatarSize(size: Float) {
        delegate.avatarSize = size
    }

    fun setAvatarShapeType(shapeType: EaseImageView.ShapeType) {
        delegate.avatarShapeType = shapeType
    }

    fun setAvatarRadius(radius: Int) {
        delegate.avatarRadius = radius
    }

    fun setTitleTextColor(color: Int) {
        delegate.titleTextColor = color
    }

    private inner class ConversationAdapter : RecyclerView.Adapter<EaseDefaultConversationDelegate.ViewHolder>() {
        /**
         * There is one view type, so every row comes from the delegate.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = delegate.onCreateViewHolder(parent)

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: EaseDefaultConversationDelegate.ViewHolder, position: Int) {
            delegate.onBindViewHolder(holder, items[position], itemDeleteListener)
            // The position is read at click time, so it is current after removals. It may be -1
            // while the row is being removed.
            holder.itemView.setOnClickListener { itemClickListener?.onItemClick(it, holder.bindingAdapterPosition) }
            holder.itemView.setOnLongClickListener { view ->
                if (!showDefaultMenu) return@setOnLongClickListener false
                // Captured once, so the pre-show and item-click listeners both get the position of
                // the row that was pressed.
                val at = holder.bindingAdapterPosition
                val menu = PopupMenu(context, view)
                // Item id 1 is what menuItemClickListener receives for the delete entry.
                menu.menu.add(Menu.NONE, 1, Menu.NONE, "删除会话")
                // Runs before show(), so the listener can add, remove or hide items.
                menuPreShowListener?.onMenuPreShow(menu, at)
                // With no listener the click counts as unhandled (false).
                menu.setOnMenuItemClickListener { menuItemClickListener?.onMenuItemClick(it, at) ?: false }
                menu.show()
                true
            }
        }
    }
}
