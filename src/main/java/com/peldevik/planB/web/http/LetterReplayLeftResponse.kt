/*
 * Reply to replayLeft(), with the LetterLeft counts under the "data" key.
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName

class LetterReplayLeftResponse : BaseResponse() {
    @SerializedName("data")
    var data: LetterLeft? = null
}
