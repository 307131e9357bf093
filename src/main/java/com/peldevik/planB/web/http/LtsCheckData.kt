/*
 * Holds the flag value that Gson maps from the JSON key permanently_flag.
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName

data class LtsCheckData (
    @SerializedName(value = "permanently_flag") var flag: String
)
