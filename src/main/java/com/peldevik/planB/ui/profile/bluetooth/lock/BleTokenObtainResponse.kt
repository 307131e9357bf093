/*
 * Token response whose data stays null when the JSON carries no data field.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName
import com.peldevik.planB.web.http.BaseResponse

class BleTokenObtainResponse:BaseResponse() {
    @SerializedName ("data") var data: BleTokenObtainData? = null
}
