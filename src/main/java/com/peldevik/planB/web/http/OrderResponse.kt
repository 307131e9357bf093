/*
 * Returned by OrderService.send; its String data defaults to empty.
 */
package com.peldevik.planB.web.http

class OrderResponse : BaseResponse() {
    var data: String = ""
}
