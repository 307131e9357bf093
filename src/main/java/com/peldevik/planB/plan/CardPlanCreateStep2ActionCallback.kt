/*
 * Packages the step 2 submit of card plan creation as a no-argument function object that can be
 * handed to a button. invoke passes every captured value to onStep2Action. onStep2Action starts
 * submitCardModeStep2 in the supplied coroutine scope, so the caller returns at once while the
 * checks, snackbar and navigation run later. The MutableState holders pass through unchanged, so
 * the error text written during the checks reaches whatever UI reads those same states.
 */
package com.peldevik.planB.plan

import android.app.Activity

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.peldevik.planB.ui.plan.card.CardCreateRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the values a click needs, so the callback takes no arguments of its own.
 */
internal class CardPlanCreateStep2ActionCallback(
    private val scope: CoroutineScope,
    private val request: CardCreateRequest,
    private val errorTips: String,
    private val hostState: SnackbarHostState,
    private val activity: Activity,
    private val createType: String,
    private val from: Int,
    private val limitFrequencyError: MutableState<String>,
    private val temporaryUnlockError: MutableState<String>,
    private val overtimeError: MutableState<String>,
    private val friendError: MutableState<String?>,
    private val friendSelectedName: MutableState<String>,
) : () -> Unit {
    /**
     * Each call starts a new coroutine, so repeated clicks can run overlapping submissions.
     */
    override fun invoke() =
        onStep2Action(scope, request, errorTips, hostState, activity, createType, from, limitFrequencyError, temporaryUnlockError, overtimeError, friendError, friendSelectedName)
}

// Submits step 2 (checks, then review & create) in the given scope.
internal fun onStep2Action(
    scope: CoroutineScope, request: CardCreateRequest, errorTips: String, hostState: SnackbarHostState,
    activity: Activity, createType: String, from: Int, limitFrequencyError: MutableState<String>,
    temporaryUnlockError: MutableState<String>, overtimeError: MutableState<String>,
    friendError: MutableState<String?>, friendSelectedName: MutableState<String>,
) {
    // The suspend work needs a coroutine because the error path waits on showSnackbar.
    scope.launch {
        submitCardModeStep2(request, errorTips, hostState, activity, createType, from, limitFrequencyError, temporaryUnlockError, overtimeError, friendError, friendSelectedName)
    }
}
