/*
 * Request body wrapping one plan code, which PlanService.getRandomApplyFor sends.
 */
package com.peldevik.planB.web.http

data class PlanCodeRequest(val planCode: String)
