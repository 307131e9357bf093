/*
 * Response whose data list of OrderTypeDate starts empty rather than null.
 */
package com.peldevik.planB.web.http

class GoodsQueryResponse: BaseResponse() {
    var data: List<OrderTypeDate> = emptyList()
}
