/*
 * Extends BaseResponse with a friend list read from the "data" key.
 */
package com.peldevik.planB.web.http

import com.google.gson.annotations.SerializedName

class ImFriendsResponse : BaseResponse() {
    @SerializedName("data")
    var data: List<ImFriend>? = null
}
