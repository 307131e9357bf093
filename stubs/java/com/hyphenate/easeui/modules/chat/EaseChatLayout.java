/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;

/** The message list above the input menu. */
public class EaseChatLayout extends LinearLayout {
    private final EaseChatMessageListLayout messageListLayout;
    private final EaseChatInputMenu inputMenu;
    private String conversationId = "";
    private OnChatLayoutListener listener;

    public EaseChatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        messageListLayout = new EaseChatMessageListLayout(context, this);
        addView(messageListLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        inputMenu = new EaseChatInputMenu(context, this);
        addView(inputMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init(String conversationId) {
        this.conversationId = conversationId;
        // The conversation type is always Chat, whatever chat type the fragment was given, and
        // true creates an empty conversation when none exists yet.
        EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat, true);
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setOnChatLayoutListener(OnChatLayoutListener listener) {
        this.listener = listener;
    }

    OnChatLayoutListener getListener() {
        return listener;
    }

    public EaseChatInputMenu getChatInputMenu() {
        return inputMenu;
    }

    public EaseChatMessageListLayout getChatMessageListLayout() {
        return messageListLayout;
    }

    public void sendTextMessage(String content) {
        if (!EMClient.getInstance().isLoggedInBefore()) {
            if (listener != null) listener.onChatError(EMClient.USER_NOT_LOGIN, "not logged in");
            return;
        }
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(content, conversationId));
        messageListLayout.refreshMessages();
    }
}
