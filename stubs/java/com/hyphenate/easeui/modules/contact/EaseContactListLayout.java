/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/** Contacts in order, a letter header above the first of each initial. */
@SuppressLint("ViewConstructor")
public class EaseContactListLayout extends RecyclerView {
    private final List<EaseUser> users = new ArrayList<>();
    private final OnItemClickListener listener;
    private Drawable itemBackground;
    private Drawable headerBackground;
    private int titleColor = 0xFF333333;
    private int headerColor = 0xFF999999;

    EaseContactListLayout(Context context, OnItemClickListener listener) {
        super(context);
        this.listener = listener;
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new ContactAdapter());
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<EaseUser> data) {
        users.clear();
        users.addAll(data);
        getAdapter().notifyDataSetChanged();
    }

    public EaseUser getItem(int position) {
        return position >= 0 && position < users.size() ? users.get(position) : null;
    }

    public void setItemBackGround(Drawable background) {
        itemBackground = background;
    }

    public void setHeaderBackGround(Drawable background) {
        headerBackground = background;
    }

    public void setTitleTextColor(int color) {
        titleColor = color;
    }

    public void setHeaderTextColor(int color) {
        headerColor = color;
    }

    private final class ContactAdapter extends Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Each row holds only the letter header and the nickname. The kit's own contact rows
            // also show an avatar.
            row.addView(new TextView(parent.getContext()));
            row.addView(new TextView(parent.getContext()));
            return new ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            TextView header = (TextView) row.getChildAt(0);
            TextView title = (TextView) row.getChildAt(1);
            EaseUser user = users.get(position);
            String letter = user.getInitialLetter();
            header.setVisibility(position == 0 || !letter.equals(users.get(position - 1).getInitialLetter()) ? View.VISIBLE : View.GONE);
            header.setText(letter);
            header.setTextColor(headerColor);
            header.setBackground(headerBackground);
            title.setText(user.getNickname());
            title.setTextColor(titleColor);
            title.setBackground(itemBackground);
            title.setOnClickListener(v -> listener.onItemClick(v, holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }
}
