package com.zaltafen.pmx_client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Body of the ping that tells the server the app is in use.
 */
public class PingInformation {

    @SerializedName("public_id")
    private final String mPublicUserId;

    @SerializedName("session_id")
    private final long mSessionId;

    @SerializedName("foreground")
    private final boolean mIsForeground;

    @SerializedName("app_version")
    private final String mAppVersion;

    /**
     * All values except the foreground flag are read when the ping is built, so each ping carries
     * the current session id and app version. The constructor is private, so the flag is chosen
     * only through the two factories.
     */
    private PingInformation(boolean isForeground) {
        mPublicUserId = PreferencesHelper.getPublicUserId();
        mSessionId = PreferencesHelper.getSessionId();
        mIsForeground = isForeground;
        mAppVersion = Utils.tryGetAppVersionName();
    }

    /**
     * The ping sent when the app comes to the foreground, as JSON.
     */
    public static String getAsJsonFromForeground() {
        return new Gson().toJson(new PingInformation(true));
    }

    /**
     * The ping sent while the app is in the background (AlarmReceiver), as JSON.
     */
    public static String getAsJsonFromBackground() {
        return new Gson().toJson(new PingInformation(false));
    }
}
