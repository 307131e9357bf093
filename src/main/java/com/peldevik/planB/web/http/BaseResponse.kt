package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every reply: JSON "code" (HTTP_SUCCESS_CODE on success) and "msg".
 */
open class BaseResponse(
    @SerializedName("code") var status: Int = 0,
    @SerializedName("msg") var message: String? = null
)
