/*
 * Request body whose goodType is 1 when no value is passed.
 */
package com.peldevik.planB.web.http

data class GoodsQueryRequest(
    val goodType: Int = 1
)
