/* Stand-in for SoulPlanet (me.haowen.soulplanet) SizeUtils: dp to px with the display density. */
package me.haowen.soulplanet.utils;

import android.content.Context;

public final class SizeUtils {
    private SizeUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
