/*
 * Reply to detail(); data holds the LetterItem entries read from the "data" key.
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName
import com.peldevik.planB.ui.letter.LetterItem

class LetterDetailResponse : BaseResponse() {
    @SerializedName("data")
    var data: List<LetterItem>? = null
}
