/*
 * Top-level value that Java reaches as BaseResponseKt.getHTTP_SUCCESS_CODE().
 */
@file:JvmName("BaseResponseKt")

package com.peldevik.planB.web.http

val HTTP_SUCCESS_CODE = 10000
