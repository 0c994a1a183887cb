/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not available
 * as a library here. It has only the members the app calls; nothing is sent anywhere, the calls
 * are only written to the debug log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String LOG_TAG = FlurryAgent.class.getSimpleName();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "onEndSession");
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(LOG_TAG, "endTimedEvent " + eventId);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.d(LOG_TAG, "onError " + errorId + " " + message, exception);
    }
}
