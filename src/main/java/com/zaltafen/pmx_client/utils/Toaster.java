/*
 * Toasts from any thread. instantiate has to run first, to store the application context and a
 * main-looper handler, and each toast method then resolves its text and posts the show to that
 * handler.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts with the application context. Callers may be on any thread (the splash timer, the
 * database workers), so every toast is posted to the main looper.
 */
public class Toaster {

    /**
     * The application context keeps no activity alive.
     */
    private static Context mContext;
    /**
     * It is null until instantiate is called, and a toast before that call fails.
     */
    private static Handler mMainHandler;

    public static void instantiate(Context context) {
        mContext = context.getApplicationContext();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static void toastLong(int messageResId, Object... formatArgs) {
        toast(getString(messageResId, formatArgs), Toast.LENGTH_LONG);
    }

    public static void toastLong(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public static void toastShort(int messageResId, Object... formatArgs) {
        toast(getString(messageResId, formatArgs), Toast.LENGTH_SHORT);
    }

    public static void toastShort(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    private static String getString(int messageResId, Object... formatArgs) {
        // With no format arguments the resource string is returned as stored, without going
        // through formatting.
        return formatArgs.length == 0 ? mContext.getString(messageResId) : mContext.getString(messageResId, formatArgs);
    }

    private static void toast(final String message, final int duration) {
        // The show is posted even when the caller is already on the main thread, so it happens
        // after the current message finishes.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, duration).show();
            }
        });
    }
}
