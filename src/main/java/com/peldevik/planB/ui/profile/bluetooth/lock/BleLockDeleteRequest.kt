package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

/**
 * Unbinds the lock identified by bltAddress from the given user.
 */
data class BleLockDeleteRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("bltAddress") val mac: String,
)
