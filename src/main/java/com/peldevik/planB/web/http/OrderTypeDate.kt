/*
 * Carries one order option's prices, sort position, subject and type.
 */
package com.peldevik.planB.web.http

data class OrderTypeDate(
    val price: Double,
    val originalPrice: Double,
    val sort: Int,
    val subject: String,
    val subjectCode: String,
    val type: String
)
