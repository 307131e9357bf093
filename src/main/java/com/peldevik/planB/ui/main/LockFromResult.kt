/*
 * Sends a lock request built from a returned Intent's plan_id and plan_code extras plus the
 * current user's id. It returns the server's BaseResponse without checking the status.
 */
package com.peldevik.planB.ui.main

import android.content.Intent
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

suspend fun lockFromResult(data: Intent?): BaseResponse {
    // A null Intent or a missing extra leaves the field null, and it is sent that way.
    val planId = data?.getStringExtra("plan_id")
    val planCode = data?.getStringExtra("plan_code")

    val planService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    val request = PlanCommonRequest(
        null,
        planId,
        UserManager.user?.userId,
        planCode
    )
    return planService.lockPlan(request)
}
