package com.peldevik.planB.update

import com.peldevik.planB.web.http.BaseResponse

/**
 * lastet-apk-info / online-version: the newest APK's version code, download URL and md5.
 */
class UpdateResponse : BaseResponse() {
    var data: Data? = null

    class Data(
        var versionCode: String? = null,
        var url: String? = null,
        var md5: String? = null
    )
}
