package com.peldevik.planB.web.http

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 订单 API 服务，用于商品查询、订单生成和支付结果查询。
 *
 */
interface OrderService {
    /** 获取商品列表 */
    @POST("/server/order-manage/good-page")
    suspend fun queryGoodsList(@Body body: GoodsQueryRequest): GoodsQueryResponse

    /** 申请生成订单 */
    @POST("/server/order-manage/pb-order-no")
    suspend fun send(@Body body: OrderRequest): OrderResponse

    /** 查询支付宝支付结果 */
    @POST("/server/order-manage/alipay-order-status")
    suspend fun queryPayResult(@Body body: PayQueryRequest): PayResultResponse
}
