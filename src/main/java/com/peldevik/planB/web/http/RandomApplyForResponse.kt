/*
 * Extends BaseResponse with a nullable list of ApplyUiState that PlanService.getRandomApplyFor
 * returns.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.main.apply.ApplyUiState

class RandomApplyForResponse : BaseResponse() {
    var data: List<ApplyUiState>? = null

}
