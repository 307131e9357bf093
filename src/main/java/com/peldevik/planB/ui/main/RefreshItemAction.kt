/*
 * Refreshes one plan while the given MainTabFragment shows loading; errors are only printed, and
 * loading is hidden afterwards.
 */
package com.peldevik.planB.ui.main

import androidx.fragment.app.Fragment
import com.peldevik.planB.ui.home.BasePlanModel

suspend fun AbsPlanFragment.refreshItemAction(fragment: Fragment, plan: BasePlanModel) {
    (fragment as MainTabFragment).showLoading()
    try {
        refreshItemSuspend(plan)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        fragment.hideLoading()
    }
}
