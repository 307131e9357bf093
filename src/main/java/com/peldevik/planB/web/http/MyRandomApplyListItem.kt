package com.peldevik.planB.web.http

import com.peldevik.planB.ui.plan.PlanDetail

/**
 * 我的随机申请列表项
 *
 */
data class MyRandomApplyListItem(
    var planId: String,
    var name: String,
    var headImg: String,
    var countDown: Int,
    var role: String,
    var userId: String,
    var vipFlag: String,
    var planInfo: PlanDetail
)
