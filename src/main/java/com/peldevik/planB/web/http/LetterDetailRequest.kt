/*
 * Body for detail(): one user ID plus a list of letter IDs.
 */
package com.peldevik.planB.web.http

data class LetterDetailRequest(
    var userId: String,
    var letterIds: List<String>
)
