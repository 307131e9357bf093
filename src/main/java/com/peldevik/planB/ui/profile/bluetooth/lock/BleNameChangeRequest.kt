/*
 * Gson request body that renames a lock, identified by user and MAC, under the annotated JSON
 * keys.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleNameChangeRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("bltAddress") val mac: String,
    @SerializedName("bltName") val name: String,
)
