/*
 * Request body with one outTradeNo that has a default, so it can be built without arguments.
 */
package com.peldevik.planB.web.http

data class PayQueryRequest(val outTradeNo: String = "")
