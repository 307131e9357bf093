/*
 * Response body whose data, when present, holds a num and a card string.
 */
package com.peldevik.planB.ui.home.more

import com.peldevik.planB.web.http.BaseResponse

class CardDetailShowResponse: BaseResponse() {
    var data: Data? = null

    data class Data(
        var num: Int,
        var card: String
    )
}
