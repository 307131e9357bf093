/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.interfaces;

import android.widget.PopupMenu;

public interface OnPopupMenuPreShowListener {
    void onMenuPreShow(PopupMenu menu, int position);
}
