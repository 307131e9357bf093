/*
 * Claims the per-invite reward by calling pickupInvitationAward with index "1". A successful claim
 * resets the claimable count to 0.
 */
package com.peldevik.planB.profile

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun pickupAwardFirst(snackbarHostState: SnackbarHostState, context: Activity, isLoading: MutableState<Boolean>, myCanPickupAwardNum: MutableState<Int>, myInvitReward0: MutableState<String>, myInvitReward1: MutableState<String>, myInvitReward2: MutableState<String>, myInvitReward3: MutableState<String>, myInvitReward4: MutableState<String>) {
	// Suspends until the request and any snackbar finish. A failure closes the activity.
	pickupInvitationAward(snackbarHostState, context, isLoading, myCanPickupAwardNum, myInvitReward0, myInvitReward1, myInvitReward2, myInvitReward3, myInvitReward4, "1")
}
