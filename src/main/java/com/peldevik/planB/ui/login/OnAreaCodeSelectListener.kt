package com.peldevik.planB.ui.login

/**
 * Told which area code was picked in the area-code list.
 */
interface OnAreaCodeSelectListener {
    fun onAreaCodeSelect(areaCode: AreaCodeSelectActivity.AreaCode)
}
