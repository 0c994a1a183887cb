/*
 * Each new instance reads the Android ID, OS release, model, app version name, default locale and
 * the branding's delivery profile id and token once, keeping them in final fields. toJsonString
 * serialises them with Gson under snake_case keys, and the platform string separates Amazon
 * Appstore builds from others.
 */
package com.zaltafen.pmx_client.models.user;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.Locale;

/**
 * Describes this device and app build to the account calls (create, update, logout); filled on
 * construction.
 */
public class DeviceInformation {

    private static final String PLATFORM_ANDROID = "Android";
    private static final String PLATFORM_ANDROID_AMAZON = "Android-Amazon";

    @SerializedName("device_id")
    private final String mDeviceId;

    @SerializedName("platform")
    private final String mPlatform;

    @SerializedName("os_version")
    private final String mOsVersion;

    @SerializedName("model")
    private final String mModel;

    @SerializedName("app_version")
    private final String mAppVersion;

    @SerializedName("locale")
    private final String mLocale;

    @SerializedName("delivery_profile_id")
    private final String mDeliveryProfileId;

    @SerializedName("delivery_profile_token")
    private final String mDeliveryProfileToken;

    public DeviceInformation() {
        // Requires PMXApplication's instance to exist already, since its content resolver is read
        // here.
        mDeviceId = Settings.Secure.getString(PMXApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        mPlatform = Branding.isAmazonAppStore() ? PLATFORM_ANDROID_AMAZON : PLATFORM_ANDROID;
        mOsVersion = Build.VERSION.RELEASE;
        mModel = Build.MODEL;
        mAppVersion = Utils.tryGetAppVersionName();
        // Locale.toString joins language and country with an underscore, for example "de_DE".
        mLocale = Locale.getDefault().toString();
        mDeliveryProfileId = Branding.getString(Branding.PROFILE_ID);
        mDeliveryProfileToken = Branding.getString(Branding.PROFILE_TOKEN);
    }

    /**
     * Builds a new Gson each call; Gson skips static fields, so only the eight instance fields
     * appear.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
