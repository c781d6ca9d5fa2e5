package com.bradania.android.sdk.Public;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/** SDK debug log: Logcat under one tag, and a log file once initWritableLogs has run. */
public final class EDebug {
    private static final String TAG = "BRADANIA_SDK_LOG";
    private static final long MAX_FILE_BYTES = 512 * 1024;

    private static volatile File logFile;
    private static volatile String sdkUserId = "";

    private EDebug() {
    }

    public static void initWritableLogs(Context context) {
        if (context != null && logFile == null) {
            logFile = new File(context.getFilesDir(), "sdk_debug.log");
        }
    }

    public static void setSDKUserID(String userId) {
        sdkUserId = userId == null ? "" : userId;
    }

    public static void l(String message) {
        Log.d(TAG, message);
        write(message);
    }

    public static void l(String format, Object... args) {
        l(format(format, args));
    }

    public static void l(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
        write(stackTrace(t));
    }

    public static void l(Throwable t, String format, Object... args) {
        String message = format(format, args);
        Log.e(TAG, message, t);
        write(message + "\n" + stackTrace(t));
    }

    /** Logs a caught error and keeps it in the writable log of the given context. */
    public static void report(Throwable t, Context context) {
        initWritableLogs(context);
        l(t);
    }

    private static String format(String format, Object... args) {
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException ex) {
            return format;
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(sw));
        }
        return sw.toString();
    }

    private static synchronized void write(String message) {
        File file = logFile;
        if (file == null) {
            return;
        }
        if (file.length() > MAX_FILE_BYTES) {
            file.delete();
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(System.currentTimeMillis() + " [" + sdkUserId + "] " + message + "\n");
        } catch (Exception ignored) {
        }
    }
}
