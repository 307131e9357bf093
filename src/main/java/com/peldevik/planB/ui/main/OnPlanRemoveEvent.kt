/*
 * Carries a plan that MainTabFragment removes from its list when it finds it there.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.home.BasePlanModel

data class OnPlanRemoveEvent(
    val item: BasePlanModel
)
