/*
 * Request body carrying the system type, which defaults to "android".
 */
package com.peldevik.planB.web.http

data class UpdateRequest(
    var sysType: String = "android"
)
