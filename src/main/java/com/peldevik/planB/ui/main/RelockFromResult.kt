/*
 * Works like lockFromResult, reading the same plan_id and plan_code extras and current user id,
 * but calls PlanService.relock. It returns the server's response unchecked.
 */
package com.peldevik.planB.ui.main

import android.content.Intent
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

suspend fun relockFromResult(data: Intent?): BaseResponse {
    // A null Intent yields null ids, which are sent unchanged.
    val planId = data?.getStringExtra("plan_id")
    val planCode = data?.getStringExtra("plan_code")
    val planService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    val request = PlanCommonRequest(
        null,
        planId,
        UserManager.user?.userId,
        planCode
    )
    return planService.relock(request)
}
