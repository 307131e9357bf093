/*
 * Holds one letter as a mutable data class: a required id, type and message, plus optional user
 * profile fields, a list of answer options and an attached plan.
 */
package com.peldevik.planB.ui.letter

import com.peldevik.planB.ui.plan.PlanDetail

/**
 * Only letterId, letterType and msg lack defaults, so every other field may be left out and then
 * stays null.
 */
data class LetterItem(
    var letterId: String,
    var letterType: Int,
    var age: Int? = null,
    var area: String? = null,
    var bltFlag: String? = null,
    var headImg: String? = null,
    var hxUserId: String? = null,
    var role: String? = null,
    var msg: String,
    var vipFlag: String? = null,
    var vipLogo: Int? = null,
    var sexOrientation: String? = null,
    var userId: String? = null,
    var userName: String? = null,
    var gender: String? = null,
    var multipleFlag: Int? = null,
    var options: List<LetterItemOptions>? = null,
    var planInfo: PlanDetail? = null,


)
