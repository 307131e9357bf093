/*
 * Body for LetterService.deal(); msg and bltAddress are optional and default to null.
 */
package com.peldevik.planB.web.http

data class LetterDealRequest(
    var userId: String,
    var letterId: String,
    var deal: String,
    var msg: String? = null,
    var bltAddress: String? = null
)
