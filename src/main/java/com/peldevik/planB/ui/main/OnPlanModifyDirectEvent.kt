/*
 * Carries a plan whose page only needs redrawing, which MainTabFragment finds by instance.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.home.BasePlanModel

data class OnPlanModifyDirectEvent(
    val item: BasePlanModel
)
