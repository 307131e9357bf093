package com.peldevik.planB.plan

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity

suspend fun checkTimePlanFields(timeDurationSelectedIndex: Int, it: TimeCreateRequest, tips: String, hostState: SnackbarHostState, activity: Activity, createType: String, lockMode: String, intervalMinError: MutableState<String?>, intervalMaxError: MutableState<String?>, planIntervalFixedError: MutableState<String?>, frequencyError: MutableState<String?>, temporaryUnlockError: MutableState<String?>, overtimeError: MutableState<String?>, friendError: MutableState<String?>, friendSelectedName: MutableState<String>) {
    var hasError: Boolean
    // Index 0 validates the min/max range, otherwise the fixed interval
    if (timeDurationSelectedIndex == 0) {
        if (it.planIntervalMin == null) {
            intervalMinError.value = tips
            hasError = true
        } else {
            hasError = false
        }

        if (it.planIntervalMax == null) {
            intervalMaxError.value = tips
            hasError = true
        }
    } else {
        if (it.planIntervalMin == null) {
            planIntervalFixedError.value = tips
            hasError = true
        } else {
            hasError = false
        }
    }

    if (it.showTimeType != "3") {
        if (it.showType == "3") {
            if (it.showTypeRate != null) {
                val showTypeRate = it.showTypeRate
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

    if (it.temporaryUnlock == "1" && it.unlockType == "1") {
        if (it.unlockLimitRate != null) {
            val unlockLimitRate = it.unlockLimitRate
            if (unlockLimitRate != null && unlockLimitRate == 0) {
                temporaryUnlockError.value = tips
                hasError = true
            }
        } else {
            temporaryUnlockError.value = tips
            hasError = true
        }
    }

    if (it.unlockPunish == "1") {
        if (it.unlockTime != null) {
            val unlockTime = it.unlockTime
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
    val planLevel = it.planLevel
    if (planLevel != null && planLevel == 2) {
        val friendMissing: Boolean
        if (it.createUserRole == "1") {
            friendMissing = it.manager.isNullOrBlank()
        } else {
            friendMissing = it.planUser.isNullOrBlank()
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
        TimeModeDetailActivity.Companion.start(
            activity,
            createType,
            if (lockMode == "1") 11 else 12,
            it,
            friendSelectedName.value
        )
    } else {
        hostState.showSnackbar(tips)
    }
}
