/*
 * BaseResponse carrying MyRandomApplyListItem entries; the list starts out empty.
 */
package com.peldevik.planB.web.http

class MyRandomApplyListResponse : BaseResponse() {
    var data: List<MyRandomApplyListItem> = listOf()
}
