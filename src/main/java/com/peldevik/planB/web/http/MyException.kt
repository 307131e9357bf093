package com.peldevik.planB.web.http

/**
 * A reply whose code is not HTTP_SUCCESS_CODE, as an error with that code and message.
 */
class MyException(val code: Int, val msg: String?) : Exception(msg)
