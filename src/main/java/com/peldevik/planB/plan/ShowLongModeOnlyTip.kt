/*
 * Shows a fixed snackbar message, suspending until the message is dismissed.
 */
package com.peldevik.planB.plan

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLongModeOnlyTip(hostState: SnackbarHostState) {
    hostState.showSnackbar("长期模式仅限自锁或远程锁使用")
}
