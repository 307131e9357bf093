/*
 * Request body whose applyUserId Gson writes under the JSON name applicanterId.
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName

data class MyRandomRequest(
    @SerializedName("applicanterId") var applyUserId: String
)
