/*
 * Holds one notice record; time is epoch milliseconds for display.
 */
package com.peldevik.planB.ui.profile.notice

data class NoticeUiState(

    var noticeId: String,

    var notice: String,

    var time: Long,

    var title: String
)
