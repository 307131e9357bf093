/*
 * Decides when to show the red-dot hints for the profile tab and the lottery entry. Each hint
 * stores the time of its last reset under its own key in one private SharedPreferences file. A
 * need check is true once more than three days have passed since that reset, and the matching
 * reset stores the current time, so callers should reset after the dot has been shown.
 */
package com.peldevik.planB.ui.profile.award

import android.content.Context
import java.util.Calendar

object AwardIndicateUtil {
    // 小红点有效期为3天
    private const val SharedPreferencesLastIndicateShow = "LastIndicateShow"
    private const val SharedPreferencesKeyProfileLastIndicateShow = "keyLastProfileIndicateShow" // 我的TAB
    private const val SharedPreferencesKeyAwardLastIndicateShow = "keyLastAwardProfileIndicateShow" // 抽奖

    /**
     * A missing key reads as 0, so the first check returns true. The window is 3*24*60*60*1000 =
     * 259,200,000 ms, which fits in Int; after a reset at T, the check is false at T+259,200,000
     * (strict >) and true one ms later.
     */
    fun needProfileShowIndicate(context: Context): Boolean {
        val last = context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
            .getLong(SharedPreferencesKeyProfileLastIndicateShow, 0)
        // 3天负责一次
        return Calendar.getInstance().timeInMillis - last > 3 * 24 * 60 * 60 * 1000
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences update at once, so the
     * next check sees the new time.
     */
    fun resetProfileShowIndicate(context: Context) {
        context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
            .edit()
            .putLong(
                SharedPreferencesKeyProfileLastIndicateShow,
                Calendar.getInstance().timeInMillis
            )
            .apply()
    }

    /**
     * Uses a separate key, so the lottery dot's timing is independent of the profile dot.
     */
    fun needAwardShowIndicate(context: Context): Boolean {
        val last = context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
            .getLong(SharedPreferencesKeyAwardLastIndicateShow, 0)
        // 3天负责一次
        return Calendar.getInstance().timeInMillis - last > 3 * 24 * 60 * 60 * 1000
    }

    fun resetAwardShowIndicate(context: Context) {
        context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
            .edit()
            .putLong(
                SharedPreferencesKeyAwardLastIndicateShow,
                Calendar.getInstance().timeInMillis
            )
            .apply()
    }
}
