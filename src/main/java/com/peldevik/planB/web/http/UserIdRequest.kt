/*
 * Request body naming a user; a null userId is dropped by Gson's default settings.
 */
package com.peldevik.planB.web.http

data class UserIdRequest(
    var userId: String?
)
