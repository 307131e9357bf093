/*
 * Claims a stage award by its zero-based position, mapping idx 0..4 onto server indices "2".."6"
 * before calling pickupInvitationAward.
 */
package com.peldevik.planB.profile

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun pickupAwardIndexed(idx: Int, snackbarHostState: SnackbarHostState, context: Activity, isLoading: MutableState<Boolean>, myCanPickupAwardNum: MutableState<Int>, myInvitReward0: MutableState<String>, myInvitReward1: MutableState<String>, myInvitReward2: MutableState<String>, myInvitReward3: MutableState<String>, myInvitReward4: MutableState<String>) {
	// For example, idx 4 sends "6", and a successful claim sets myInvitReward4 to the claimed
	// text.
	pickupInvitationAward(snackbarHostState, context, isLoading, myCanPickupAwardNum, myInvitReward0, myInvitReward1, myInvitReward2, myInvitReward3, myInvitReward4, (idx + 2).toString())
}
