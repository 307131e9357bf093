/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;

import com.hyphenate.easeui.interfaces.OnItemClickListener;

@SuppressLint("ViewConstructor")
public class EaseContactLayout extends FrameLayout {
    private final EaseContactListLayout contactList;

    EaseContactLayout(Context context, OnItemClickListener listener) {
        super(context);
        contactList = new EaseContactListLayout(context, listener);
        addView(contactList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public EaseContactListLayout getContactList() {
        return contactList;
    }
}
