/*
 * Login request body; loginType and inviteCode default to null when not given.
 */
package com.peldevik.planB.web.http

data class LoginRequest(
    val phone: String,
    val password: String,
    val smsCode: String,
    val loginType: String? = null,
    val inviteCode: String? = null
)
