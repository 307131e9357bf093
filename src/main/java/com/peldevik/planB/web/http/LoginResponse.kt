/*
 * Login result pairing a User with its token; both fields are reassignable.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.user.User

data class LoginResponse(
    var userInfo: User,
    var token: String
)
