/*
 * One page of plans: the current page, the page count, the total count, and optional records.
 */
package com.peldevik.planB.ui.home

import com.google.gson.annotations.SerializedName

data class ModelData (
    var current: Int,
    var pages: Int,
    var total: Int,
    @SerializedName("records")
    var records: MutableList<BasePlanModel>?
)
