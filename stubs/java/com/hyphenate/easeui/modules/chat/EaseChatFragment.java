/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;

/** One chat: arguments "conversationId" and "chatType" (1: one-to-one). */
public class EaseChatFragment extends Fragment implements OnChatLayoutListener {
    protected Activity mContext;
    protected EaseChatLayout chatLayout;
    protected String conversationId;
    protected int chatType;
    private OnChatLayoutListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        conversationId = args.getString("conversationId", "");
        chatType = args.getInt("chatType", 1);
        initView();
        chatLayout.getChatMessageListLayout().refreshMessages();
    }

    protected void initView() {
        chatLayout = findViewById(R.id.layout_chat);
        // Only the id goes to the layout, so the chatType read above has no effect here.
        // EaseChatLayout opens every conversation as a one-to-one chat. The kit's own layout also
        // takes the chat type when it is initialised.
        chatLayout.init(conversationId);
        chatLayout.setOnChatLayoutListener(this);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        View view = getView();
        return view == null ? null : (T) view.findViewById(id);
    }

    protected void hideKeyboard() {
        View focus = mContext == null ? null : mContext.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void setOnChatLayoutListener(OnChatLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (listener != null) listener.onTextChanged(s, start, before, count);
    }

    @Override
    public void onUserAvatarClick(String username) {
        if (listener != null) listener.onUserAvatarClick(username);
    }

    @Override
    public void onUserAvatarLongClick(String username) {
        if (listener != null) listener.onUserAvatarLongClick(username);
    }

    @Override
    public boolean onBubbleLongClick(View v, EMMessage message) {
        return listener != null && listener.onBubbleLongClick(v, message);
    }

    @Override
    public boolean onBubbleClick(View v, EMMessage message) {
        return listener != null && listener.onBubbleClick(v, message);
    }

    @Override
    public boolean onQuoteClick(EMMessage message) {
        return listener != null && listener.onQuoteClick(message);
    }

    @Override
    public boolean onQuoteLongClick(View v, EMMessage message) {
        return listener != null && listener.onQuoteLongClick(v, message);
    }

    @Override
    public void onChatExtendMenuItemClick(View view, int itemId) {
        if (listener != null) listener.onChatExtendMenuItemClick(view, itemId);
    }

    @Override
    public void onChatError(int code, String errorMsg) {
        if (listener != null) listener.onChatError(code, errorMsg);
    }
}
