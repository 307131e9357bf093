/*
 * Logs a failed HTTP call and turns its throwable into a Chinese message chosen by exception type.
 */
@file:JvmName("CommonResponseKt")

package com.peldevik.planB.web.http

import android.util.Log
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun httpErrorToDesc(t: Throwable): String {
    Log.e("PetalHttp", "http call error", t)

    // ConnectException is a subclass of SocketException, so it must be matched before the
    // SocketException branch. A MyException with code 5 yields its msg followed by "（code：5）".
    return when {
        t is ConnectException || t is SocketTimeoutException -> {
            "系统维护中"
        }
        t is UnknownHostException -> {
            "网络连接断开，请检查网络设置"
        }
        t is SocketException -> {
            "网络连接失败，请检查网络设置"
        }
        t is MyException -> {
            t.msg + "（code：" + t.code + "）"
        }
        t is MaintenanceException -> {
            t.message ?: "系统维护中"
        }
        else -> {
            "未知错误（${t.localizedMessage}）"
        }
    }
}
