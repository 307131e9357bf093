/*
 * Gson maps JSON code and msg onto status and message; data may be null.
 */
package com.peldevik.planB.ui.plan

import com.google.gson.annotations.SerializedName

data class PlanDetailResponse(
    @SerializedName("code")
    var status: Int,
    @SerializedName("msg")
    var message: String?,
    val data: PlanDetail?,
)
