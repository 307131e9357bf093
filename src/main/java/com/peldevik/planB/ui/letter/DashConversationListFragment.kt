package com.peldevik.planB.ui.letter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.com.landezo.im.ImHelper
import cn.com.landezo.im.ui.ConversationListFragment

import com.hyphenate.chat.EMConversation
import com.peldevik.planB.R
import com.peldevik.planB.ui.letter.friend.FriendsActivity

/**
 * The message tab: the conversation list, a row that opens the friend list, and chats opened
 * from a row. A chat that ends with "friend_id" (the peer is no longer a friend) drops that
 * conversation.
 */
class DashConversationListFragment : ConversationListFragment() {

    companion object {
        private const val REQUEST_CHAT = 2018

        fun newInstance(title: String): DashConversationListFragment {
            return DashConversationListFragment().apply {
                arguments = Bundle().apply { putString("arguments_key_title", title) }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_friends).setOnClickListener { FriendsActivity.start(this) }
    }

    /** The row of the chat opened last. */
    private var chatPosition = -1

    override fun onItemClick(view: View?, position: Int) {
        chatPosition = position
        super.onItemClick(view, position)
    }

    override fun onChartMessageClick(conversation: EMConversation) {
        val id = conversation.conversationId()
        val title = ImHelper.loadUserInfo(id)?.nickName?.takeIf { it.isNotBlank() } ?: id
        ChartActivity.start(this, id, title, REQUEST_CHAT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CHAT) return
        val friendId = data?.getStringExtra("friend_id")
        if (resultCode == Activity.RESULT_OK && friendId != null) {
            deleteConversations(friendId, chatPosition)
        } else {
            refresh()
        }
    }
}
