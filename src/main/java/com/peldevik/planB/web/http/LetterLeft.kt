/*
 * Payload of the reply-limit call, with replyLimit and replyTimes as plain integers.
 */
package com.peldevik.planB.web.http

data class LetterLeft(
    var replyLimit: Int,
    var replyTimes: Int
)
