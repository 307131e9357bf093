/*
 * Request body pairing a plan id with a user id, both required.
 */
package com.peldevik.planB.web.http

data class UserPlanRequest(val planId: String,val userId: String)
