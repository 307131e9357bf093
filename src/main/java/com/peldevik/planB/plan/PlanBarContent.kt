/*
 * Shows the plan bar with a fixed title; back finishes the given activity.
 */
package com.peldevik.planB.plan

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.peldevik.planB.ui.common.PlanBar

@Composable
internal fun PlanBarContent(activity: Activity) {
    // Keyed on activity so the same lambda survives recomposition.
    val click = remember(activity) {
        { activity.finish() }
    }
    PlanBar("创建时间计划", onBack = click)
}
