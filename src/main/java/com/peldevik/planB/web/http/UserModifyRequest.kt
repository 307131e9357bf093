/*
 * Partial-update body: only userId is required, and fields left null are dropped from the JSON by
 * Gson's default settings.
 */
package com.peldevik.planB.web.http

data class UserModifyRequest(
    var userId: String,
    var userName: String? = null,
    var gender: String? = null,
    var birth: Long? = null,
    var country: String? = null,
    var area: String? = null,
    var role: String? = null,
    var sexOrientation: String? = null,
    var vipLogo: Int? = null
)
