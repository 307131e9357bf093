/*
 * Holds intent extra keys, lock and limit type codes, and helpers for wheel pickers. The init
 * functions build zero-padded labels with a unit suffix. The calculate functions read picker text
 * at fixed character positions and return a default on any parse failure.
 */
package com.peldevik.planB.ui.plan

import jsc.kit.wheel.base.WheelItem

object PlanConstant {
    const val ExtraCreateType = "create_type"
    const val ExtraLockType = "lock_type"

    val typeLockPassword = 1
    val typeLockPicture = 2
    val typeLockBluetoothLock = 3

    val TYPE_LIMIT_UNLOCK_FREQUENCY = "1"
    val TYPE_LIMIT_UNLOCK_COUNT = "2"

    val TYPE_TMP_UNLOCK_ADMIN_ONLY = "1"
    val TYPE_TMP_UNLOCK_BOTH = "2"

    /**
     * Builds size - start items for days start through size - 1, so the defaults give 00天 through
     * 30天.
     */
    fun initFrequencyDayItems(start: Int = 0, size: Int = 31): Array<WheelItem> {
        return Array(size - start) {
            val day = it + start
            WheelItem((if (day < 10) "0$day" else day.toString()) + "天")
        }
    }

    /**
     * Builds items for hours start through 23, so start 1 gives 01时 through 23时.
     */
    fun initFrequencyHourItems(start: Int = 1): Array<WheelItem> {
        return Array(24 - start) {
            val hour = it + start
            WheelItem((if (hour < 10) "0$hour" else hour.toString()) + "时")
        }
    }

    /**
     * Reads the day digits before 天, then two hour and two minute digits after single separators.
     * For example, "2天03:05" gives 2*1440 + 3*60 + 5 = 2885 minutes.
     */
    fun calculateByDayHourMinuteFormat(time: String): Int {
        try {
            val day = time.substring(0, time.indexOf("天"))
            val hour = time.substring(day.length + 1, day.length + 3)
            val minute = time.substring(day.length + 4, day.length + 6)
            return day.toInt() * (60 * 24) + hour.toInt() * 60 + minute.toInt()
        } catch (e: Exception) {
        }
        return 1
    }

    /**
     * Returns seconds, so "05:30" gives 5*3600 + 30*60 = 19800.
     */
    fun calculateByHourMinuteFormat(time: String): Int {
        try {
            val hour = time.substring(0, 2).toInt()
            val minute = time.substring(3, 5).toInt()
            return hour * 60 * 60 + minute * 60
        } catch (e: Exception) {
        }
        return 60
    }

    /**
     * Returns seconds, so "02-05" gives 2*86400 + 5*3600 = 190800.
     */
    fun calculateByDayHourFormat(time: String): Int {
        try {
            val day = time.substring(0, 2).toInt()
            val hour = time.substring(3, 5).toInt()
            return day * 24 * 60 * 60 + hour * 60 * 60
        } catch (e: Exception) {
        }
        return 60 * 60
    }

    /**
     * Uses the same positions as calculateByHourMinuteFormat but returns minutes, so "05:30" gives
     * 330.
     */
    fun calculateByStringFormat(time: String): Int {
        try {
            val hour = time.substring(0, 2).toInt()
            val minute = time.substring(3, 5).toInt()
            return hour * 60 + minute
        } catch (e: Exception) {
        }
        return 1
    }
}
