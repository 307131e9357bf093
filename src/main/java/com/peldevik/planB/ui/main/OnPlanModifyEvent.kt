/*
 * Carries an edited plan, which MainTabFragment matches to its listed one by planId.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.home.BasePlanModel

data class OnPlanModifyEvent(
    val item: BasePlanModel
)
