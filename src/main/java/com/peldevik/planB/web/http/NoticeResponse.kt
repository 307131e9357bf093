/*
 * Wraps an optional NoticeData page inside BaseResponse; data is null by default.
 */
package com.peldevik.planB.web.http

class NoticeResponse : BaseResponse() {
    var data: NoticeData? = null
}
