/*
 * Extends BaseResponse with a nullable PayResultData payload that stays null until it is set.
 */
package com.peldevik.planB.web.http

class PayResultResponse : BaseResponse() {
    var data: PayResultData? = null
}
