/*
 * Holds two reusable button contents: 10sp texts for the claimed and claimable award states. They
 * are typed as RowScope lambdas so they fit a Material Button's content slot.
 */
package com.peldevik.planB.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Button labels shown for an invitation award
internal object InvitationAwardLabels {

	internal val claimedLabel: @Composable RowScope.() -> Unit = {
		Text("已领取", fontSize = 10.sp)
	}

	internal val pendingLabel: @Composable RowScope.() -> Unit = {
		Text("待领取", fontSize = 10.sp)
	}
}
