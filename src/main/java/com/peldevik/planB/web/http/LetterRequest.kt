/*
 * Shared body with userId and an optional msg, used by five LetterService calls.
 */
package com.peldevik.planB.web.http

data class LetterRequest(
    var userId: String,
    var msg: String? = null
)
