/*
 * Response carrying the lock list in data, which stays null when the JSON omits it.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.peldevik.planB.web.http.BaseResponse

class BleLockListResponse:BaseResponse() {
    var data: List<BluetoothLock>? = null
}
