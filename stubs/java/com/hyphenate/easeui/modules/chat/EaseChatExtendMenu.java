/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The items registered by the app (picture, location...); a tap goes to onChatExtendMenuItemClick. */
@SuppressLint("ViewConstructor")
public class EaseChatExtendMenu extends LinearLayout {
    private final EaseChatLayout chatLayout;

    EaseChatExtendMenu(Context context, EaseChatLayout chatLayout) {
        super(context);
        this.chatLayout = chatLayout;
        setVisibility(GONE);
    }

    public void clear() {
        removeAllViews();
    }

    public void registerMenuItem(int nameRes, int drawableRes, int itemId) {
        TextView item = new TextView(getContext());
        item.setId(itemId);
        item.setText(nameRes);
        item.setGravity(Gravity.CENTER);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        item.setOnClickListener(v -> {
            if (chatLayout.getListener() != null) chatLayout.getListener().onChatExtendMenuItemClick(v, itemId);
        });
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }
}
