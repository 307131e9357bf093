/*
 * Extends the EaseUI chat screen with a custom input extend menu, styling setters for the message
 * list, and refreshes driven by EventBus. The fragment registers with EventBus once its view
 * exists and unregisters in onDestroyView. On registering it posts MessageReadEvent(0), which
 * ConversationListFragment subscribes to, so an open conversation list reloads its unread state.
 */
package cn.com.landezo.im.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import cn.com.landezo.im.ImHelper

import com.hyphenate.easeui.R
import com.hyphenate.easeui.modules.chat.EaseChatFragment
import com.hyphenate.easeui.modules.chat.EaseInputMenuStyle
import com.hyphenate.easeui.widget.EaseImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class ChatFragment : EaseChatFragment() {


    companion object {

        /**
         * Arguments are stored under "conversationId" and "chatType". If chatType is omitted it
         * defaults to 1.
         */
        fun newInstance(conversationId: String, chatType: Int = 1): ChatFragment {
            val ret = ChatFragment()
            val args = Bundle()
            args.putString("conversationId", conversationId)
            args.putInt("chatType", chatType)
            ret.arguments = args
            return ret
        }
    }

    /**
     * itemStrings, itemdrawables and itemIds are parallel arrays: the menu item at index i takes
     * its label, icon and id from index i of each one.
     */
    private val itemStrings = intArrayOf(R.string.attach_take_pic, R.string.attach_picture, R.string.attach_location)

    /**
     * Icon for each extend menu item, in the same order as itemStrings.
     */
    private val itemdrawables = intArrayOf(R.drawable.ease_chat_takepic_selector, R.drawable.ease_chat_image_selector,
        R.drawable.ease_chat_location_selector)

    /**
     * View ids for the extend menu items, read by the same index as itemStrings.
     */
    private val itemIds = intArrayOf(R.id.extend_item_take_picture, R.id.extend_item_picture, R.id.extend_item_location, R.id.extend_item_file)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(ImHelper.MessageReadEvent(0))
    }

    override fun initView() {
            super.initView()
            chatLayout.chatInputMenu.primaryMenu.setMenuShowType(EaseInputMenuStyle.All)
            // The default extend items are cleared first, so only the items registered below
            // appear.
            chatLayout.chatInputMenu.chatExtendMenu.clear()
            // The loop is bounded by itemStrings, so itemdrawables and itemIds need at least as
            // many entries as itemStrings.
            for (i in itemStrings.indices) {
                chatLayout.chatInputMenu.chatExtendMenu.registerMenuItem(itemStrings[i], itemdrawables[i], itemIds[i])
            }
    }

    fun setBackgroundColor(color: String) {
        // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on any other format.
        chatLayout.getChatMessageListLayout().background = ColorDrawable(Color.parseColor(color))
    }

    fun setAvatarShapeRound(dp: Float) {
        // Passes the ordinal of RECTANGLE as the shape type.
        chatLayout.getChatMessageListLayout().setAvatarShapeType(EaseImageView.ShapeType.RECTANGLE.ordinal)
    }

    fun setDefaultAvatar(avatar: Int) {
        chatLayout.getChatMessageListLayout().setAvatarDefaultSrc(ContextCompat.getDrawable(mContext, avatar))
    }

    /**
     * set item sender bubble background
     * @param bgDrawable
     */
    fun setItemSenderBackground(bgDrawable: Drawable?) {
        chatLayout.getChatMessageListLayout().setItemSenderBackground(bgDrawable)
    }

    /**
     * set item receiver bubble background
     * @param bgDrawable
     */
    fun setItemReceiverBackground(bgDrawable: Drawable?) {
        chatLayout.getChatMessageListLayout().setItemReceiverBackground(bgDrawable)
    }


    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so refreshing the message list here is
     * done on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserChangeEvent(event: ImHelper.UserChangeEvent) {
        this.refresh()
    }

    fun refresh() {
        chatLayout.getChatMessageListLayout().refreshMessages()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

}
