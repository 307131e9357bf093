/*
 * Gson request body for adding a lock to a user, with each field sent under its annotated JSON
 * key.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleLockAddRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("bltName") val name: String,
    @SerializedName("bltAddress") val mac: String,
    @SerializedName("bltType") val type: String,
)
