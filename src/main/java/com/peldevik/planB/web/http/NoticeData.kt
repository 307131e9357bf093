/*
 * One page of notices; current and pages default to 0, the other fields to null.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.profile.notice.NoticeUiState

data class NoticeData(
    var current: Int = 0,
    var pages: Int = 0,
    var searchCount: Boolean? = null,
    var size: Int? = null,
    var total: Int? = null,
    var records: List<NoticeUiState>? = null
)
