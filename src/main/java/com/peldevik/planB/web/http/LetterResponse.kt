/*
 * Payload of the deal() reply; hxUserId may be null.
 */
package com.peldevik.planB.web.http

data class LetterResponse(
    var hxUserId: String?
)
