/*
 * Avatar upload response that adds a nullable string data field.
 */
package com.peldevik.planB.web.http

class AvatarUploadResponse: BaseResponse() {
    var data: String? = null
}
