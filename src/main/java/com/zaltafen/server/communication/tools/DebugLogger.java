/*
 * Wraps android.util.Log under one fixed tag and drops every message unless setIsInDebugMode
 * turned the static flag on; the flag starts off, so nothing is logged before it is set.
 */
package com.zaltafen.server.communication.tools;

import android.util.Log;

/**
 * Logs only while debug mode is on.
 */
public class DebugLogger {
    private static final String LOG_TAG = "PMX-Debug";

    private static boolean mIsInDebugMode = false;

    public static void setIsInDebugMode(boolean isInDebugMode) {
        mIsInDebugMode = isInDebugMode;
    }

    public static void d(String message) {
        if (mIsInDebugMode) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void i(String message) {
        if (mIsInDebugMode) {
            Log.i(LOG_TAG, message);
        }
    }

    public static void w(String message) {
        if (mIsInDebugMode) {
            Log.w(LOG_TAG, message);
        }
    }

    public static void e(String message) {
        if (mIsInDebugMode) {
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * The only overload that takes a throwable, so Log also prints its stack trace.
     */
    public static void e(String message, Throwable throwable) {
        if (mIsInDebugMode) {
            Log.e(LOG_TAG, message, throwable);
        }
    }
}
