/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;
import com.hyphenate.easeui.widget.EaseImageView;

import java.util.ArrayList;
import java.util.List;

/** The conversation's messages: own ones on the right, the peer's on the left, each with an avatar. */
@SuppressLint("ViewConstructor")
public class EaseChatMessageListLayout extends RecyclerView {
    private final EaseChatLayout chatLayout;
    private final List<EMMessage> messages = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Drawable avatarDefault;
    private Drawable senderBackground;
    private Drawable receiverBackground;
    private int avatarShapeType;

    EaseChatMessageListLayout(Context context, EaseChatLayout chatLayout) {
        super(context);
        this.chatLayout = chatLayout;
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new MessageAdapter());
    }

    public void setAvatarShapeType(int shapeType) {
        avatarShapeType = shapeType;
        refreshMessages();
    }

    public void setAvatarDefaultSrc(Drawable drawable) {
        avatarDefault = drawable;
        refreshMessages();
    }

    public void setItemSenderBackground(Drawable drawable) {
        senderBackground = drawable;
        refreshMessages();
    }

    public void setItemReceiverBackground(Drawable drawable) {
        receiverBackground = drawable;
        refreshMessages();
    }

    /** Reloads the conversation's messages (on the main thread). */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshMessages() {
        main.post(() -> {
            messages.clear();
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(chatLayout.getConversationId());
            // The list takes whatever getAllMessages returns, in one go, with no paging. The kit's
            // own list loads a conversation's history from the local database a page at a time and
            // can load more on pull.
            if (conversation != null) messages.addAll(conversation.getAllMessages());
            getAdapter().notifyDataSetChanged();
            if (!messages.isEmpty()) scrollToPosition(messages.size() - 1);
        });
    }

    private static final class Holder extends ViewHolder {
        final LinearLayout row;
        final EaseImageView avatar;
        final TextView bubble;

        Holder(LinearLayout row, EaseImageView avatar, TextView bubble) {
            super(row);
            this.row = row;
            this.avatar = avatar;
            this.bubble = bubble;
        }
    }

    private final class MessageAdapter extends Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            int pad = (int) (8 * c.getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(c);
            row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            row.setPadding(pad, pad, pad, pad);
            EaseImageView avatar = new EaseImageView(c);
            avatar.setLayoutParams(new LinearLayout.LayoutParams(pad * 5, pad * 5));
            TextView bubble = new TextView(c);
            bubble.setPadding(pad, pad, pad, pad);
            bubble.setTextColor(0xFF333333);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, 0);
            bubble.setLayoutParams(lp);
            return new Holder(row, avatar, bubble);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            EMMessage message = messages.get(position);
            boolean sent = message.direct() == EMMessage.Direct.SEND;
            holder.row.removeAllViews();
            holder.row.setGravity(sent ? Gravity.END : Gravity.START);
            if (sent) holder.row.addView(holder.bubble);
            holder.row.addView(holder.avatar);
            if (!sent) holder.row.addView(holder.bubble);
            // Every row shows the default avatar. The kit's own list can show a per-user avatar
            // from the user profile provider the app sets, and this stub never asks for one.
            holder.avatar.setImageDrawable(avatarDefault);
            holder.avatar.setShapeType(avatarShapeType);
            holder.bubble.setBackground(sent ? senderBackground : receiverBackground);
            holder.bubble.setText(message.getBody().getMessage());
            OnChatLayoutListener l = chatLayout.getListener();
            holder.avatar.setOnClickListener(v -> {
                if (l != null) l.onUserAvatarClick(message.getFrom());
            });
            holder.avatar.setOnLongClickListener(v -> {
                if (l != null) l.onUserAvatarLongClick(message.getFrom());
                return l != null;
            });
            holder.bubble.setOnClickListener(v -> {
                if (l != null) l.onBubbleClick(v, message);
            });
            holder.bubble.setOnLongClickListener(v -> l != null && l.onBubbleLongClick(v, message));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
