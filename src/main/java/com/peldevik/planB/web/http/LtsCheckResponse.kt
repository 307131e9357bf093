/*
 * Adds a nullable LtsCheckData payload on top of BaseResponse.
 */
package com.peldevik.planB.web.http

class LtsCheckResponse : BaseResponse() {
    var data: LtsCheckData? = null
}
