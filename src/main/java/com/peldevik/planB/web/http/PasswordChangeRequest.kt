/*
 * Mutable request body holding a new password, SMS code and user id.
 */
package com.peldevik.planB.web.http

data class PasswordChangeRequest(var password: String,
                                 var smsCode: String,
                                 var userId: String)
