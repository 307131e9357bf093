/*
 * Stand-in for Tencent Bugly's CrashReport (com.tencent.bugly:crashreport): the real AAR ships native code and
 * uploads crashes to Tencent's servers. This one keeps the user id and user data the app sets and, once
 * initialised, writes a crash report (with them) to the log and to files/bugly/ in the app's storage.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CrashReport {
    private static final String TAG = "CrashReport";
    private static final Map<String, String> USER_DATA = new ConcurrentHashMap<>();
    private static volatile String userId;
    private static volatile boolean allThreadStack = true;
    private static volatile boolean installed;

    private CrashReport() {
    }

    public static class UserStrategy {
        private final Context context;
        private String deviceModel;
        private boolean enableRecordAnrMainStack = true;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public boolean isEnableRecordAnrMainStack() {
            return enableRecordAnrMainStack;
        }

        public void setEnableRecordAnrMainStack(boolean enable) {
            this.enableRecordAnrMainStack = enable;
        }
    }

    public static void setAllThreadStackEnable(Context context, boolean crashEnable, boolean anrEnable) {
        allThreadStack = crashEnable;
    }

    /** Installs the crash handler once per process; later calls only log the app id. */
    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        Log.i(TAG, "init " + appId + " device " + (strategy == null ? null : strategy.getDeviceModel()));
        if (installed) return;
        installed = true;
        final File dir = new File(context.getApplicationContext().getFilesDir(), "bugly");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                dir.mkdirs();
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")))) {
                    out.println("app " + appId + " user " + userId + " data " + USER_DATA + " thread " + thread.getName());
                    error.printStackTrace(out);
                    if (allThreadStack) {
                        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                            out.println("-- " + e.getKey().getName());
                            for (StackTraceElement s : e.getValue()) out.println("\tat " + s);
                        }
                    }
                }
            } catch (Exception ignored) {
                // the report is best effort; the crash goes on to the previous handler
            }
            Log.e(TAG, "crash of user " + userId + " " + USER_DATA, error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void putUserData(Context context, String key, String value) {
        if (key != null && value != null) USER_DATA.put(key, value);
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
