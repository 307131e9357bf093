/*
 * Turns the invitation screen state into a plain (Int) -> Unit click handler.
 * InvitationUiIndexHandler captures the scope, snackbar host, activity and state holders, then
 * forwards each tapped stage index to onItemClick, which claims that award in the captured scope.
 */
package com.peldevik.planB.profile

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because the class is a function type, an instance can be passed anywhere an index callback, such
 * as VipItems' onClick, is expected.
 */
class InvitationUiIndexHandler(private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState, private val context: Activity, private val isLoading: MutableState<Boolean>, private val myCanPickupAwardNum: MutableState<Int>, private val myInvitReward0: MutableState<String>, private val myInvitReward1: MutableState<String>, private val myInvitReward2: MutableState<String>, private val myInvitReward3: MutableState<String>, private val myInvitReward4: MutableState<String>) : (Int) -> Unit {
	override fun invoke(idx: Int) {
		onItemClick(scope, snackbarHostState, context, isLoading, myCanPickupAwardNum, myInvitReward0, myInvitReward1, myInvitReward2, myInvitReward3, myInvitReward4, idx)
	}
}

/**
 * Claims the stage award of the clicked index (idx 0 is award "2"), in the screen's scope.
 */
fun onItemClick(scope: CoroutineScope, snackbarHostState: SnackbarHostState, context: Activity, isLoading: MutableState<Boolean>, myCanPickupAwardNum: MutableState<Int>, myInvitReward0: MutableState<String>, myInvitReward1: MutableState<String>, myInvitReward2: MutableState<String>, myInvitReward3: MutableState<String>, myInvitReward4: MutableState<String>, idx: Int) {
	// launch returns at once and the claim runs later in this scope, so it is cancelled if the
	// scope is.
	scope.launch {
		pickupAwardIndexed(idx, snackbarHostState, context, isLoading, myCanPickupAwardNum, myInvitReward0, myInvitReward1, myInvitReward2, myInvitReward3, myInvitReward4)
	}
}
