/*
 * Relocks a plan straight from its model rather than an Intent. The mac of item.userBlt fills the
 * slot that the result-based helpers fill from plan_code.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

suspend fun relockPlan(item: BasePlanModel): BaseResponse {
    val planService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    val request = PlanCommonRequest(
        null,
        item.planId,
        UserManager.user?.userId,
        item.userBlt?.mac
    )
    return planService.relock(request)
}
