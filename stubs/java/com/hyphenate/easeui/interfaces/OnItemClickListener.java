/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
