/*
 * Data holder for a share code and plan id, plus optional user id and planUserCode.
 */
package com.peldevik.planB.user

data class PlanCommonRequest(
    var shareCode: String?, var planId: String?, var userId: String? = null, var planUserCode: String? = null
)
