/*
 * Holds the single integer status of a pay result.
 */
package com.peldevik.planB.web.http

data class PayResultData(val status: Int)
