/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Text field, "+" (shows the extend menu; only with the style All) and send. */
@SuppressLint("ViewConstructor")
public class EaseChatPrimaryMenu extends LinearLayout {
    private final Button extendButton;

    EaseChatPrimaryMenu(Context context, EaseChatLayout chatLayout, EaseChatExtendMenu extendMenu) {
        super(context);
        EditText input = new EditText(context);
        input.setHint("发送消息");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (chatLayout.getListener() != null) chatLayout.getListener().onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        extendButton = new Button(context);
        extendButton.setText("+");
        extendButton.setVisibility(GONE);
        extendButton.setOnClickListener(v -> extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE));
        addView(extendButton);
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().isEmpty()) return;
            input.setText("");
            chatLayout.sendTextMessage(text);
        });
        addView(send);
    }

    public void setMenuShowType(EaseInputMenuStyle style) {
        // Only the "+" button follows the style here, and the stub's style type has the single
        // value All. The kit's own menu also shows or hides its voice and emoji buttons by style,
        // and this stub has neither.
        extendButton.setVisibility(style == EaseInputMenuStyle.All ? View.VISIBLE : View.GONE);
    }
}
