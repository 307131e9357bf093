/*
 * Request body naming a user and a friend user, both non-null.
 */
package com.peldevik.planB.web.http

data class FriendRemoveRequest(
    var userId: String,
    var friendUserId: String
)
