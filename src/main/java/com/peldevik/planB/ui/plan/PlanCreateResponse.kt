/*
 * Adds to BaseResponse an optional payload holding the created plan's id and share code.
 */
package com.peldevik.planB.ui.plan

import com.peldevik.planB.web.http.BaseResponse

class PlanCreateResponse : BaseResponse() {
    var data: Data? = null

    class Data {
        var planId: String? = null
        var shareCode: String? = null
    }
}
