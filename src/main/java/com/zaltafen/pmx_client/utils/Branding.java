/*
 * Holds app-wide configuration read from XML property assets into one static Properties table and
 * offers typed reads by key. instantiate must run before any getter or setter, or they throw
 * IllegalStateException. It loads the default file first and then the app file, so a key present
 * in both takes the app file's value. The setters change only the in-memory table. Typed getters
 * parse the raw string: a missing key gives "" from getString and false from getBoolean, but an
 * exception from the numeric and color getters.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Use: Convenience wrapper for retrieving the branding delivered with the app.
 * If you want to get a branding use the static methods, which read the mProperties object where the branding is stored*/
public class Branding {
    private static final String LOG_TAG = Branding.class.getSimpleName();

    /**
     * Loaded before PROPERTIES_FILE, so it supplies fallbacks that branding.xml can override.
     */
    public static final String PROPERTIES_DEFAULT_FILE = "default_" + "branding.xml";
    public static final String PROPERTIES_FILE = "branding.xml";

    /**
     * The constants below are property key names to pass to the getters, not the values
     * themselves.
     */
    public static final String PROFILE_ID = "delivery_profile_id";
    public static final String PROFILE_TOKEN = "delivery_profile_token";
    public static final String BASE_URL = "base_url";
    public static final String ENVIRONMENT = "environment";
    public static final String APP_ENVIRONMENT = "app_environment";
    public static final String APP_ENVIRONMENT_DEVELOPMENT = "development";
    public static final String APP_ENVIRONMENT_TESTING = "testing";
    public static final String APP_ENVIRONMENT_STAGING = "staging";
    public static final String APP_ENVIRONMENT_PRODUCTION = "production";
    public static final String FLURRY_API_KEY = "flurry_api_key";
    public static final String REVIEW_EMAIL_ADDRESS = "review_email";
    public static final String DEBUG_ENABLED = "debug_enabled";
    public static final String APP_STORE = "app_store";
    public static final String GCM_SENDER_ID = "gcm_sender_id";
    public static final String APP_STORE_GOOGLE = "google";
    public static final String APP_STORE_AMAZON = "amazon";
    public static final String HTML_CSS_TEMPLATE = "html_css_template";

    public static final String READER_ORIENTATION_PORTRAIT_ENABLED = "reader_orientation_portrait_enabled";
    public static final String READER_ORIENTATION_LANDSCAPE_ENABLED = "reader_orientation_landscape_enabled";
    public static final String APP_ORIENTATION_PORTRAIT_ENABLED = "app_orientation_portrait_enabled";
    public static final String APP_ORIENTATION_LANDSCAPE_ENABLED = "app_orientation_landscape_enabled";
    public static final String PAYPAL_ENABLED = "paypal_enabled";
    public static final String RESTORE_ENABLED = "restore_enabled";
    public static final String VOUCHER_ENABLED = "voucher_enabled";
    public static final String HELP_ENABLED = "help_enabled";
    public static final String BOOKMARKS_ENABLED = "bookmarks_enabled";
    public static final String DELETION_MODE_ENABLED = "deletion_mode_enabled";
    public static final String FILTER_MENU_ENABLED = "filter_menu_enabled";
    public static final String REGISTRATION_ENABLED = "registration_enabled";
    public static final String SEARCH_ENABLED = "search_enabled";
    public static final String SIGNING_ENABLED = "sign_in_enabled";
    public static final String SHARING_ENABLED = "sharing_enabled";
    public static final String SHARING_EMAIL_ENABLED = "sharing_email_enabled";
    public static final String SHARING_FACEBOOK_ENABLED = "sharing_facebook_enabled";
    public static final String USER_SUBSCRIPTION_VIEW_ENABLED = "active_subscription_view_enabled";
    public static final String INITIAL_CATEGORY_CHOOSER_ENABLED = "initial_category_chooser_enabled";
    public static final String IMAGE_GALLERY_ENABLED = "reader_image_gallery_enabled";
    public static final String IMAGE_GALLERY_SWIPABLE_ENABLED = "reader_image_gallery_swipeable_enabled";
    public static final String REVIEW_INTERVAL = "review_interval_in_days";
    public static final String SEARCH_HIGHLIGHTING_ENABLED = "reader_search_highlighting_enabled";
    public static final String HOTZONES_HIGHLIGHTING_ENABLED = "reader_hotzone_highlighting_enabled";
    public static final String PAGE_NUMBERS_ENABLED = "reader_page_numbers_enabled";
    public static final String IAP_SINGLE_PURCHASE_ENABLED = "iap_single_purchase_enabled";
    public static final String IAP_SUBSCRIPTION_PURCHASE_ENABLED = "iap_subscription_purchase_enabled";
    public static final String KISOK_HEADER_MOVEMENT_ENABLED = "kiosk_header_movement_enabled";
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
    public static final String READER_TEXT_MODE_ENABLED = "reader_text_mode_enabled";
    public static final String SELECTABLE_TEXT_MODE_ENABLED = "reader_selectable_text_mode_enabled";
    public static final String SHOP_LOGO_URL = "shop_logo_url";

    /**
     * Serves only as an "already initialized" marker; its fields and methods are never used.
     */
    private static Branding mInstance;
    private static Properties mProperties;

    public static void instantiate(Context context) {
        // Later calls do nothing, so the files are read once per process.
        if (mInstance == null) {
            mInstance = new Branding();
            mProperties = new Properties();
            // The load order matters: loadFromXML overwrites keys that are already present, so
            // branding.xml wins over the defaults.
            loadProperties(context, PROPERTIES_DEFAULT_FILE);
            loadProperties(context, PROPERTIES_FILE);
        }
    }

    private static void loadProperties(Context context, String file) {
        try {
            InputStream inputStream = context.getResources().getAssets().open(file);
            mProperties.loadFromXML(inputStream);
        } catch (IOException e) {
            // A missing or unreadable file is logged and skipped, leaving whatever keys the other
            // file supplied.
            Log.e(LOG_TAG, (file + " could not be loaded..."), e);
        }
    }

    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null || mProperties == null) {
            throw new IllegalStateException("You need to instantiate the Branding first - call Branding.instantiate(context)");
        }
    }

    private static String get(String brandingName) {
        checkIfInitialized();
        return mProperties.getProperty(brandingName);
    }

    private static void set(String brandingName, String value) {
        checkIfInitialized();
        mProperties.setProperty(brandingName, value);
    }

    public static String getString(String brandingName) {
        String value = get(brandingName);
        // A missing key yields "" rather than null, so callers can call equals on the result.
        return (value == null) ? "" : value;
    }

    public static Boolean getBoolean(String brandingName) {
        // true only for a case-insensitive "true"; a missing key or any other text gives false.
        return Boolean.parseBoolean(get(brandingName));
    }

    public static Integer getInteger(String brandingName) {
        // Throws NumberFormatException for a missing or non-numeric value; getLong, getFloat and
        // getColor likewise throw on missing or malformed input.
        return Integer.parseInt(get(brandingName));
    }

    public static Long getLong(String brandingName) {
        return Long.parseLong(get(brandingName));
    }

    public static Float getFloat(String brandingName) {
        return Float.parseFloat(get(brandingName));
    }

    public static Integer getColor(String brandingName) {
        return Color.parseColor(get(brandingName));
    }

    public static Integer getVisibilityForBoolean(String visibilityName) {
        // View.VISIBLE only when the key holds "true"; otherwise View.GONE, never INVISIBLE.
        return (Boolean.parseBoolean(get(visibilityName))) ? View.VISIBLE : View.GONE;
    }

    public static Integer getVisibilityForBooleanAnd(String... visibilityNames) {
        // Starts true and ANDs in every key without short-circuiting. With no names it returns
        // VISIBLE; with a="true" and b missing it returns GONE.
        boolean allEnabled = true;
        for (String visibilityName : visibilityNames) {
            allEnabled &= Boolean.parseBoolean(get(visibilityName));
        }
        return allEnabled ? View.VISIBLE : View.GONE;
    }

    /**
     * Stored as "true" or "false", so getBoolean reads back the same value.
     */
    public static void setBoolean(String visibilityName, boolean isEnabled) {
        set(visibilityName, String.valueOf(isEnabled));
    }

    public static void setString(String brandingName, String value) {
        set(brandingName, value);
    }

    public static boolean isAmazonAppStore() {
        // get returns null for a missing app_store key, so this throws NullPointerException rather
        // than returning false.
        return get(APP_STORE).equals(APP_STORE_AMAZON);
    }

    public static boolean isGoogleAppStore() {
        return get(APP_STORE).equals(APP_STORE_GOOGLE);
    }

    public static String getFlurryKey() {
        String flurryKey = get(FLURRY_API_KEY);
        if (TextUtils.isEmpty(flurryKey)) {
            // A fixed fallback is used whenever the key is missing or empty, so this never returns
            // null or "".
            flurryKey = "123";
        }
        return flurryKey;
    }

    public static boolean isDebug() {
        return getBoolean(DEBUG_ENABLED);
    }

    public static boolean isDevelopmentApp() {
        // Testing builds also count as development here, while isTestingApp matches only testing.
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT)
                || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
    }

    public static boolean isTestingApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
    }

    public static boolean isDebugLoggingEnabled() {
        // True for development, staging or testing; production or any unknown value disables it.
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT)
                || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING)
                || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
    }

    public static boolean isStagingApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING);
    }

    public static boolean isProductionApp() {
        return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_PRODUCTION);
    }

    public static boolean isInAppPurchaseEnabled() {
        // True if either single or subscription purchases are enabled.
        return getBoolean(IAP_SINGLE_PURCHASE_ENABLED)
                || getBoolean(IAP_SUBSCRIPTION_PURCHASE_ENABLED);
    }

    public static boolean shouldShowSubscriptionButton() {
        return getBoolean(IAP_SUBSCRIPTION_PURCHASE_ENABLED)
                || getBoolean(USER_SUBSCRIPTION_VIEW_ENABLED);
    }
}
