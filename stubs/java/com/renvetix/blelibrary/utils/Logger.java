/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): its log, on when WLSAPI.isShowLog. */
package com.renvetix.blelibrary.utils;

import android.util.Log;

import com.renvetix.blelibrary.WLSAPI;

public class Logger {
    public static void show(String tag, String msg) {
        show(tag, msg, Log.DEBUG);
    }

    public static void show(String tag, String msg, int level) {
        if (WLSAPI.isShowLog) Log.println(level, tag, msg);
    }
}
