/*
 * Single-method callback receiving one Int when a pick happens.
 */
package com.peldevik.planB.ui.common

interface OnBottomPickListener {

    fun onBottomPick(from: Int)

}
