/*
 * Shows the given error text in the snackbar of the passed host state; suspends until the snackbar
 * closes.
 */
package com.peldevik.planB.plan

import androidx.compose.material3.SnackbarHostState

//大于最大值时，弹出提示信息
suspend fun showMaxErrorTips(snackbarHostState: SnackbarHostState, errorTips: String){
    snackbarHostState.showSnackbar(
        message = errorTips
    )
}
