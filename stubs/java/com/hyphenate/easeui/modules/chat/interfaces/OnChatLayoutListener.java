/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat.interfaces;

import android.view.View;

import com.hyphenate.chat.EMMessage;

public interface OnChatLayoutListener {
    void onTextChanged(CharSequence s, int start, int before, int count);

    void onUserAvatarClick(String username);

    void onUserAvatarLongClick(String username);

    boolean onBubbleLongClick(View v, EMMessage message);

    boolean onBubbleClick(View v, EMMessage message);

    boolean onQuoteClick(EMMessage message);

    boolean onQuoteLongClick(View v, EMMessage message);

    void onChatExtendMenuItemClick(View view, int itemId);

    void onChatError(int code, String errorMsg);
}
