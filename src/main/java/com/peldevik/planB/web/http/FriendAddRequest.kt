/*
 * Request body holding the player and manager IDs, both required.
 */
package com.peldevik.planB.web.http

data class FriendAddRequest(
    var playerId: String,
    var managerId: String
)
