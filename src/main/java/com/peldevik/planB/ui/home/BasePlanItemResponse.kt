/*
 * Gson envelope that maps JSON code, msg and data onto status, message and an optional single
 * plan.
 */
package com.peldevik.planB.ui.home

import com.google.gson.annotations.SerializedName

data class BasePlanItemResponse (
    @SerializedName("code")
    var status: Int,
    @SerializedName("msg")
    var message: String?,
    @SerializedName("data")
    var data: BasePlanModel? = null
)
