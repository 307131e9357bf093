/*
 * Requests a temporary unlock for a plan by sending its id and the current user's id, which is
 * null when no user is set, then returns the server's response.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

internal suspend fun unlockTemporaryInternal(item: BasePlanModel): BaseResponse {
    // Builds its own service on each call, so it needs no fragment and can run from any coroutine.
    val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    val reqData = PlanCommonRequest(
        null,
        planId = item.planId,
        userId = UserManager.user?.userId
    )
    return service.unlockTemporary(reqData)
}
