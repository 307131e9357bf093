/*
 * Token payload. The password is nullable, so the JSON may leave it out.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleTokenObtainData(
    @SerializedName ("token") val token: String,
    @SerializedName ("password") val password: String?,
)
