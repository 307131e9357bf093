/*
 * Extends BaseResponse with a raw Gson JsonObject payload instead of a typed class.
 */
package com.peldevik.planB.web.http

import com.google.gson.JsonObject

class JsonResponse : BaseResponse() {
    var data: JsonObject? = null
}
