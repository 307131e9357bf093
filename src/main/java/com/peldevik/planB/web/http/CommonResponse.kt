package com.peldevik.planB.web.http

/**
 * A reply with its payload: JSON "code", "msg" and "data".
 */
class CommonResponse<T>(var code: Int, var msg: String?, var data: T?)
