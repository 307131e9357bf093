/*
 * The same envelope shape, except that data holds an optional ModelData page of plans.
 */
package com.peldevik.planB.ui.home

import com.google.gson.annotations.SerializedName

data class BasePlanModelResponse (
    @SerializedName("code")
    var status: Int,
    @SerializedName("msg")
    var message: String?,
    @SerializedName("data")
    var data: ModelData? = null
)
