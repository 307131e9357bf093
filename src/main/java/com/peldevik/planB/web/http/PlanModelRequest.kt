/*
 * Mutable plan model and user id pair that PlanService.checkLtsPlan sends.
 */
package com.peldevik.planB.web.http

data class PlanModelRequest(var planModel: String,
                            var userId: String)
