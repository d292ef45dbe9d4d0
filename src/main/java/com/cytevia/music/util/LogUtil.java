/*
 * Writes debug and error lines to logcat under one fixed tag. String.valueOf turns a null message
 * into "null".
 */
package com.cytevia.music.util;

import android.util.Log;

/**
 * Logging under one tag.
 */
public final class LogUtil {

    private static final String TAG = "CyteviaMusic";

    private LogUtil() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
