/*
 * Checks the card plan request before step 2 moves on to the detail screen. Every check runs, with
 * no early exit, so every invalid field gets its error text in one pass. After all the checks, the
 * request either opens CardModeDetailActivity or shows a snackbar with the error tips. The small
 * setters and getter at the end are the only places in this file that touch the MutableState
 * values.
 */
package com.peldevik.planB.plan

import android.app.Activity

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity

internal suspend fun submitCardModeStep2(
    request: CardCreateRequest,
    errorTips: String,
    hostState: SnackbarHostState,
    activity: Activity,
    createType: String,
    from: Int,
    limitFrequencyError: MutableState<String>,
    temporaryUnlockError: MutableState<String>,
    overtimeError: MutableState<String>,
    friendError: MutableState<String?>,
    friendSelectedName: MutableState<String>,
) {
    // Stays true once any check fails.
    var hasError = false

    // A frequency limit is required for show type "3" unless both probability and detail are hidden
    val isExternalProbOff = request.showProbability == "0" && request.showDetail == "0"
    // For example, showType "3" with showProbability "1" and showTypeRate 0 sets the error.
    if (!isExternalProbOff && request.showType == "3") {
        if (request.showTypeRate == null || request.showTypeRate == 0) {
            setLimitFrequencyError(limitFrequencyError, errorTips); hasError = true
        }
    }

    // A rate limit is required only when temporary unlock is on and the unlock type is "1".
    if (request.temporaryUnlock == "1" && request.unlockType == "1") {
        if (request.unlockLimitRate == null || request.unlockLimitRate == 0) {
            setTemporaryUnlockError(temporaryUnlockError, errorTips); hasError = true
        }
    }

    // When the unlock punishment is on, the unlock time must be non-null and non-zero.
    if (request.unlockPunish == "1") {
        if (request.unlockTime == null || request.unlockTime == 0) {
            setOvertimeError(overtimeError, errorTips); hasError = true
        }
    }

    if (request.planLevel == 2) {
        // When the creator's role is "1" a manager must be chosen; otherwise a plan user must be
        // chosen.
        val userInvalid = if (request.createUserRole == "1") request.manager.isNullOrBlank() else request.planUser.isNullOrBlank()
        if (userInvalid) {
            setFriendError(friendError, "选择好友中的长期使用者/管理者"); hasError = true
        } else {
            // The friend error is reset here on success, unlike the other three errors.
            setFriendError(friendError, null)
        }
    } else {
        setFriendError(friendError, null)
    }

    // Navigation receives the request and a friend name that is null when the name is empty.
    if (!hasError) {
        CardModeDetailActivity.start(activity, createType, from, request, getFriendSelectedName(friendSelectedName))
    } else {
        hostState.showSnackbar(errorTips)
    }
}

internal fun setLimitFrequencyError(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setTemporaryUnlockError(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setOvertimeError(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setFriendError(state: MutableState<String?>, text: String?) {
    state.value = text
}

// An empty name counts as none.
internal fun getFriendSelectedName(state: MutableState<String>): String? = state.value.ifEmpty { null }
