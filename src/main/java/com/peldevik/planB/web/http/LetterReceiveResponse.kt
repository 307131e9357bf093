/*
 * Reply to receive(); it has the same shape as LetterDetailResponse, a LetterItem list under
 * "data".
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName
import com.peldevik.planB.ui.letter.LetterItem

class LetterReceiveResponse : BaseResponse() {
    @SerializedName("data")
    var data: List<LetterItem>? = null
}
