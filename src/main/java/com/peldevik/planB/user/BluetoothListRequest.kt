/*
 * Data holder pairing a nullable user id with an optional plan id.
 */
package com.peldevik.planB.user

data class BluetoothListRequest(
    var planId: String? = null,
    var userId: String?
)
