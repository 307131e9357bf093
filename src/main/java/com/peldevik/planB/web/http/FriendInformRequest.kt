/*
 * Report request body in which only remark is optional and defaults to null.
 */
package com.peldevik.planB.web.http

data class FriendInformRequest(
    var reportUserId: String, // 举报人ID
    var reportedUserId: String, // 被举报人ID
    var reportType: String, // 举报类型
    var remark: String? = null, // 备注
)
