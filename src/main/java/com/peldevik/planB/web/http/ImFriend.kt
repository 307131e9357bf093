/*
 * Holds one friend entry; only headImg, name and starFlag are nullable.
 */
package com.peldevik.planB.web.http

data class ImFriend(
    var headImg: String?,
    var hxUserId: String,
    var name: String?,
    var userId: String,
    var gender: String,
    var status: Int,
    var starFlag: Int?
)
