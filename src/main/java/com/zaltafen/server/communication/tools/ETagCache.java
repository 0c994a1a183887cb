/*
 * Maps each request URL string to its last ETag in a private SharedPreferences file. instantiate
 * must run before any other call, since every method uses the preferences field directly. Writes
 * use apply, so they are saved in the background.
 */
package com.zaltafen.server.communication.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ETags of the answers, kept per URL in the preferences so they outlive the process.
 */
public class ETagCache {
    private static final String PREFERENCES_NAME = "etag_cache";

    private static SharedPreferences mPreferences;

    public static void instantiate(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getETag(String url) {
        return mPreferences.getString(url, null);
    }

    public static void putETag(String url, String eTag) {
        mPreferences.edit().putString(url, eTag).apply();
    }

    public static void removeETag(String url) {
        mPreferences.edit().remove(url).apply();
    }

    /**
     * Drops the ETags of all URLs at once.
     */
    public static void removeAllETags() {
        mPreferences.edit().clear().apply();
    }
}
