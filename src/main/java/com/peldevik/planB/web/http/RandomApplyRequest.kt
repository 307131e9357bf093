/*
 * Request body with applicant, deal and plan ids that PlanService.acceptRandomApplyFor sends.
 */
package com.peldevik.planB.web.http

data class RandomApplyRequest(val applicantUserId: String,
                              val deal: String,
                              val planId: String) {


}
