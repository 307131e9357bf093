/*
 * Reply to deal(), carrying a LetterResponse under the "data" JSON key.
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName

class LetterDealResponse : BaseResponse() {
    @SerializedName("data")
    var data: LetterResponse? = null
}
