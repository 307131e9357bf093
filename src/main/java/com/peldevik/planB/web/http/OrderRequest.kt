package com.peldevik.planB.web.http

/**
 * 生成订单请求参数
 *
 */
data class OrderRequest(
    val subjectCode: String,
    val userId: String
)
