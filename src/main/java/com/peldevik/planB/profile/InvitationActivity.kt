package com.peldevik.planB.profile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.Fragment
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar

class InvitationActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			MyApplicationTheme(false, false) {
				// Remembered so the same host survives recomposition and is shared by SnackbarHost
				// and InvitationUi.
				val snackbarHostState = remember { SnackbarHostState() }
				// Captures the activity so the back action can finish it and InvitationUi receives
				// it.
				val context = this
				Scaffold(
					modifier = Modifier,
					topBar = {
						PlanBar(
							"好友邀请",
							back = {
								context.finish()
							}
						)
					},
					snackbarHost = {
						SnackbarHost(hostState = snackbarHostState)
					},
					containerColor = Color(0xFFF9F9F9),
				) { innerPadding ->
					InvitationUi(context, innerPadding, snackbarHostState)
				}
			}
		}
	}

	companion object {
		/**
		 * Opens this screen from a fragment, using the fragment's context.
		 */
		fun start(fragment: Fragment) {
			fragment.startActivity(Intent(fragment.context, InvitationActivity::class.java))
		}
	}
}
