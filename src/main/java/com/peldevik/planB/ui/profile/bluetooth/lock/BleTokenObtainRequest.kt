/*
 * Request body asking for a lock's token by its MAC, sent as bltAddress.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleTokenObtainRequest(
    @SerializedName("bltAddress") val mac:String,
)
