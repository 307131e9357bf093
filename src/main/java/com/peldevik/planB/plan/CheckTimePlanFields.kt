/*
 * Validates a time-plan request before the detail screen opens. Each failing check writes its
 * message into its own error state and sets hasError, and every check runs, so all problems are
 * flagged at once. If nothing fails, TimeModeDetailActivity starts with the request and the
 * selected friend name; otherwise the tips text appears in the snackbar.
 */
package com.peldevik.planB.plan

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity

suspend fun checkTimePlanFields(timeDurationSelectedIndex: Int, request: TimeCreateRequest, tips: String, hostState: SnackbarHostState, activity: Activity, createType: String, lockUse: String, intervalMinError: MutableState<String?>, intervalMaxError: MutableState<String?>, planIntervalFixedError: MutableState<String?>, frequencyError: MutableState<String?>, temporaryUnlockError: MutableState<String?>, overtimeError: MutableState<String?>, friendError: MutableState<String?>, friendSelectedName: MutableState<String>) {
    var hasError: Boolean
    // Index 0 validates the min/max range, otherwise the fixed interval
    if (timeDurationSelectedIndex == 0) {
        // The first assignment to hasError happens here, so a present minimum starts the result as
        // valid and later checks can only turn it to true.
        if (request.planIntervalMin == null) {
            intervalMinError.value = tips
            hasError = true
        } else {
            hasError = false
        }

        if (request.planIntervalMax == null) {
            intervalMaxError.value = tips
            hasError = true
        }
    } else {
        if (request.planIntervalMin == null) {
            planIntervalFixedError.value = tips
            hasError = true
        } else {
            hasError = false
        }
    }

    // The frequency is only required when showTimeType isn't "3" and showType is "3"; a null rate
    // and a rate of 0 both count as missing.
    if (request.showTimeType != "3") {
        if (request.showType == "3") {
            if (request.showTypeRate != null) {
                val showTypeRate = request.showTypeRate
                if (showTypeRate != null && showTypeRate == 0) {
                    frequencyError.value = tips
                    hasError = true
                }
            } else {
                frequencyError.value = tips
                hasError = true
            }
        }
    }

    // An unlock limit is needed only when temporary unlock and unlockType are both "1"; null or 0
    // fails, for example a rate of 0 marks temporaryUnlockError.
    if (request.temporaryUnlock == "1" && request.unlockType == "1") {
        if (request.unlockLimitRate != null) {
            val unlockLimitRate = request.unlockLimitRate
            if (unlockLimitRate != null && unlockLimitRate == 0) {
                temporaryUnlockError.value = tips
                hasError = true
            }
        } else {
            temporaryUnlockError.value = tips
            hasError = true
        }
    }

    // With unlockPunish "1", the unlock time must be set and non-zero.
    if (request.unlockPunish == "1") {
        if (request.unlockTime != null) {
            val unlockTime = request.unlockTime
            if (unlockTime != null && unlockTime == 0) {
                overtimeError.value = tips
                hasError = true
            }
        } else {
            overtimeError.value = tips
            hasError = true
        }
    }

    // Level 2 needs a friend as manager or user, depending on the creator's role
    val planLevel = request.planLevel
    if (planLevel != null && planLevel == 2) {
        val friendMissing: Boolean
        if (request.createUserRole == "1") {
            // Role "1" needs a manager and any other role needs a planUser; blank counts as
            // missing.
            friendMissing = request.manager.isNullOrBlank()
        } else {
            friendMissing = request.planUser.isNullOrBlank()
        }

        if (friendMissing) {
            friendError.value = "选择好友中的长期使用者/管理者"
            hasError = true
        } else {
            friendError.value = null
        }
    } else {
        friendError.value = null
    }

    if (!hasError) {
        // lockUse "1" opens the detail screen with mode 11, and any other value uses 12.
        TimeModeDetailActivity.Companion.start(
            activity,
            createType,
            if (lockUse == "1") 11 else 12,
            request,
            friendSelectedName.value
        )
    } else {
        hostState.showSnackbar(tips)
    }
}
