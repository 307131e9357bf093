/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;

/** The text input row above the extend menu. */
@SuppressLint("ViewConstructor")
public class EaseChatInputMenu extends LinearLayout {
    private final EaseChatPrimaryMenu primaryMenu;
    private final EaseChatExtendMenu extendMenu;

    EaseChatInputMenu(Context context, EaseChatLayout chatLayout) {
        super(context);
        setOrientation(VERTICAL);
        extendMenu = new EaseChatExtendMenu(context, chatLayout);
        primaryMenu = new EaseChatPrimaryMenu(context, chatLayout, extendMenu);
        addView(primaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(extendMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EaseChatPrimaryMenu getPrimaryMenu() {
        return primaryMenu;
    }

    public EaseChatExtendMenu getChatExtendMenu() {
        return extendMenu;
    }
}
