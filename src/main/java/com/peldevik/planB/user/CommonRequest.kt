/*
 * Data holder for a required user id with optional paging numbers.
 */
package com.peldevik.planB.user

data class CommonRequest(
    var userId: String,
    var pageNum: Int? = null,
    var pageSize: Int? = null
)
