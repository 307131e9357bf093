/*
 * Converts dp to whole pixels using the display density, rounding non-negative results to the
 * nearest pixel.
 */
package com.peldevik.planB.utils

import android.content.Context

object Utils {
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
