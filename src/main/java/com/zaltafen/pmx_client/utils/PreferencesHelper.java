/*
 * Wraps the app's default SharedPreferences behind typed static getters and setters. instantiate
 * must run first: it opens the preferences and seeds branding defaults, and every typed read and
 * write checks for this and otherwise throws IllegalStateException. All typed accessors pass
 * through the private set and get, which look the key up in sPreferencesMap and reject unknown
 * keys or a value class other than the registered one, so adding a preference needs both a key
 * constant and a map entry. Reads of unset keys give empty, zero or false instead of null. The
 * auth token in the separate older preferences file is read without instantiate.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.HashMap;

public class PreferencesHelper {

    /**
     * Name of a separate preferences file read only by getOldAuthTokenIfAvailable, under
     * OLD_AUTH_TOKEN_KEY.
     */
    public static final String OLD_SHARED_PREFERENCES = "com.ticmobile.pressmatrix.android";
    public static final String OLD_AUTH_TOKEN_KEY = "hash";
    public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";
    public static final String HOTZONE_HIGHLIGHTING_ENABLED = "hotzone_highlighting_enabled";

    public static final String AUTH_TOKEN = "auth_token";
    public static final String USER_EMAIL = "user_email";
    public static final String IS_USER_LOGGED_IN = "is_user_logged_in";
    public static final String API_URLS = "api_urls";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String PUBLIC_USER_ID = "public_user_id";
    public static final String INITIAL_APP_OPENED = "initial_app_start";
    public static final String INITIAL_READER_OPENED = "initial_reader_Start";
    public static final String IS_PAYMENT_METHOD_CHOSEN = "is_payment_method_chosen";
    public static final String CDN_URL = "cdn_url";
    public static final String IS_APP_REVIEWED = "is_app_reviewed";
    public static final String APP_REVIEWED_VALUE = "app_reviewed_value";
    public static final String LAST_REVIEW_ASK_TIME = "last_review_ask_time";
    public static final String SELECTED_CATEGORY_ID = "selected_category_id";
    public static final String MIGRATION_NUMBER = "migration_number";
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
    public static final String APP_VERSION = "app_version";
    public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    public static final String READER_BACKGROUND_COLOR = "reader_background_color";
    public static final String ONLINE_SEARCH_ENABLED = "online_search_enabled";
    public static final String USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";
    public static final String WIDGET_ICON_SHOW_MODE = "widget_icon_show_mode";
    public static final String SESSION_ID = "session_id";

    // Known preference keys and the value type each one accepts
    private static HashMap<String, Class<?>> sPreferencesMap = new HashMap<String, Class<?>>();

    /**
     * Integer codes stored under PAYMENT_METHOD; an unset int reads as 0, so getPaymentMethod
     * reports PAYMENT_METHOD_STORE until another code is saved.
     */
    public static final int PAYMENT_METHOD_STORE = 0;
    public static final int PAYMENT_METHOD_PAYPAL = 1;

    /**
     * mInstance only marks that instantiate has run; the preferences and every accessor are
     * static.
     */
    private static PreferencesHelper mInstance;
    private static SharedPreferences mPreferences;


    /**
     * Instantiate the PreferenceHelper.
     */
    public static void instantiate() {
        if (mInstance == null) {
            // mInstance must be assigned before the defaults are seeded, because the setters used
            // there go through checkIfInitialized and would throw otherwise.
            mInstance = new PreferencesHelper();
            mPreferences = PreferenceManager.getDefaultSharedPreferences(PMXApplication.getInstance());
            // Runs on every process start; only values the user has not stored yet get the
            // branding defaults, so user changes survive a restart.
            initializeBrandingDefaults();
        }
    }

    private static void initializeBrandingDefaults() {
        // contains is used instead of get because get returns false for an unset key, which could
        // not be told apart from a stored false.
        if (!mPreferences.contains(HOTZONE_HIGHLIGHTING_ENABLED)) {
            setHotzonesHighlightingEnabled(Branding.getBoolean("reader_hotzone_highlighting_enabled"));
        }
        if (!mPreferences.contains(READER_BACKGROUND_COLOR)) {
            // The default colour is read from the R.color.reader_background resource and stored as
            // an int.
            setReaderBackgroundColor(PMXApplication.getInstance().getResources().getColor(R.color.reader_background));
        }
    }

    static {
        // Every key used with set or get must be registered here with its boxed value class; for
        // example PAYMENT_METHOD maps to Integer, so set(PAYMENT_METHOD, 1L) fails the sanity
        // check with Invalid type java.lang.Long for key payment_method.
        sPreferencesMap.put(PreferencesHelper.AUTH_TOKEN, String.class);
        sPreferencesMap.put(PreferencesHelper.USER_EMAIL, String.class);
        sPreferencesMap.put(PreferencesHelper.IS_USER_LOGGED_IN, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.API_URLS, String.class);
        sPreferencesMap.put(PreferencesHelper.PAYMENT_METHOD, Integer.class);
        sPreferencesMap.put(PreferencesHelper.HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.PUBLIC_USER_ID, String.class);
        sPreferencesMap.put(PreferencesHelper.INITIAL_APP_OPENED, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.INITIAL_READER_OPENED, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.CDN_URL, String.class);
        sPreferencesMap.put(PreferencesHelper.IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.IS_APP_REVIEWED, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.LAST_REVIEW_ASK_TIME, Long.class);
        sPreferencesMap.put(PreferencesHelper.APP_REVIEWED_VALUE, Integer.class);
        sPreferencesMap.put(PreferencesHelper.SELECTED_CATEGORY_ID, Long.class);
        sPreferencesMap.put(PreferencesHelper.MIGRATION_NUMBER, Integer.class);
        sPreferencesMap.put(PreferencesHelper.TEXT_MODE_FONT_SIZE, Integer.class);
        sPreferencesMap.put(PreferencesHelper.APP_VERSION, Integer.class);
        sPreferencesMap.put(PreferencesHelper.GCM_REGISTRATION_ID, String.class);
        sPreferencesMap.put(PreferencesHelper.READER_BACKGROUND_COLOR, Integer.class);
        sPreferencesMap.put(PreferencesHelper.ONLINE_SEARCH_ENABLED, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
        sPreferencesMap.put(PreferencesHelper.WIDGET_ICON_SHOW_MODE, String.class);
        sPreferencesMap.put(PreferencesHelper.SESSION_ID, Long.class);
    }

    /**
     * Asks the preferences directly, so it answers for any key, registered or not.
     */
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    private static <T> void set(String preferenceName, T value) {
        checkIfInitialized();
        // A null value is skipped: nothing is written and any existing entry stays, so null cannot
        // be used to clear a key.
        if (value != null) {
            // Primitive arguments are boxed when passed as T, so getClass yields the boxed class;
            // setUserIsLoggedIn(true) arrives as Boolean and matches the Boolean entry in the map.
            Class<?> clazz = value.getClass();
            preferencesSanityCheck(preferenceName, clazz);

            SharedPreferences.Editor editor = mPreferences.edit();

            if (clazz.equals(String.class)) {
                editor.putString(preferenceName, (String) value);
            } else if (clazz.equals(Long.class) || clazz.equals(long.class)) {
                editor.putLong(preferenceName, (Long) value);
            } else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
                editor.putBoolean(preferenceName, (Boolean) value);
            } else if (clazz.equals(Integer.class) || clazz.equals(Integer.class)) {
                editor.putInt(preferenceName, (Integer) value);
            } else {
                // type not supported
                throw new IllegalArgumentException("Unsupported type " + value.getClass().toString());
            }
            // commit writes to storage on the calling thread before set returns.
            editor.commit();
        }
    }

    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null) {
            throw new IllegalStateException("You need to instantiate the PreferenceHelper first - call PreferenceHelper.instantiate()");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String preferenceName, Class<T> clazz) {
        checkIfInitialized();
        preferencesSanityCheck(preferenceName, clazz);

        // Unset keys give defaults instead of null (empty string, 0, false, 0), so callers that
        // unbox into primitives never meet null; isUserLoggedIn, for example, returns false before
        // any login is stored.
        if (clazz.equals(String.class)) {
            return (T) mPreferences.getString(preferenceName, "");
        } else if (clazz.equals(Long.class)) {
            return (T) Long.valueOf(mPreferences.getLong(preferenceName, 0));
        } else if (clazz.equals(Boolean.class)) {
            return (T) Boolean.valueOf(mPreferences.getBoolean(preferenceName, false));
        } else if (clazz.equals(Integer.class)) {
            return (T) Integer.valueOf(mPreferences.getInt(preferenceName, 0));
        } else {
            // type not supported
            throw new IllegalArgumentException("Unsupported type " + clazz);
        }
    }

    /**
     * Both set and get pass through here, so an unregistered key or a class other than the
     * registered one throws IllegalArgumentException before anything is read or written.
     */
    private static <T> void preferencesSanityCheck(String preferenceName, Class<T> clazz) {
        if (!sPreferencesMap.containsKey(preferenceName)) { throw new IllegalArgumentException("Unknown key " + preferenceName); }

        Class<?> aClass = sPreferencesMap.get(preferenceName);
        if (!aClass.equals(clazz)) { throw new IllegalArgumentException("Invalid type " + clazz.getName() + " for key " + preferenceName); }
    }

    /**
     * Stores the auth token.
     *
     * @param value the auth token
     */
    public static void setAuthToken(String value) {
        set(AUTH_TOKEN, value);
    }

    public static String getAuthToken() {
        return get(AUTH_TOKEN, String.class);
    }

    public static void setUserEmail(String userEmail) {
        set(USER_EMAIL, userEmail);
    }

    public static String getUserEmail() {
        return get(USER_EMAIL, String.class);
    }

    public static void setUserIsLoggedIn(boolean value) {
        set(IS_USER_LOGGED_IN, value);
    }

    public static boolean isUserLoggedIn() {
        return get(IS_USER_LOGGED_IN, Boolean.class);
    }

    /**
     * ApiUrls is kept as a JSON string, which is why API_URLS is registered as String.
     */
    public static void setApiUrls(ApiUrls apiUrls) {
        set(API_URLS, new Gson().toJson(apiUrls));
    }

    public static ApiUrls getApiUrls() {
        String json = get(API_URLS, String.class);
        // With nothing stored the read gives an empty string, for which Gson returns null; the
        // fallback below then hands back a new ApiUrls so callers never receive null.
        ApiUrls apiUrls = new Gson().fromJson(json, ApiUrls.class);
        if (apiUrls == null) {
            return new ApiUrls();
        }
        return apiUrls;
    }

    //*******************PAYMENT METHOD************************************

    public static void setPaymentMethod(int value) {
        set(PAYMENT_METHOD, value);
    }

    public static int getPaymentMethod() {
        return get(PAYMENT_METHOD, Integer.class);
    }

    @SuppressWarnings("unused")
    public static boolean isPaymentMethodPaypal() {
        // An unset method reads as 0, the store code, so this is false until PAYMENT_METHOD_PAYPAL
        // has been saved.
        return getPaymentMethod() == PAYMENT_METHOD_PAYPAL;
    }

    @SuppressWarnings("unused")
    public static boolean isPaymentMethodChosen() {
        return get(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
    }

    @SuppressWarnings("unused")
    public static void setPaymentMethodChosen(boolean isChosen) {
        set(IS_PAYMENT_METHOD_CHOSEN, isChosen);
    }
    //*******************PAYMENT METHOD************************************

    public static void setDownloadOnlyViaWifi(boolean value) {
        set(DOWNLOAD_ONLY_VIA_WIFI, value);
    }

    public static boolean isDownloadOnlyViaWifi() {
        return get(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
    }

    public static void setHotzonesHighlightingEnabled(boolean enabled) {
        set(HOTZONE_HIGHLIGHTING_ENABLED, enabled);
    }

    public static boolean isHotzonesHighlightedEnabled() {
        return get(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
    }

    /**
     * Clears all preferences.
     */
    public static void clearAll() {
        // Removes every key, including the branding defaults; instantiate does not seed them again
        // in this process because it only does so on its first call, so afterwards hotzone
        // highlighting reads false and the background colour reads 0.
        mPreferences.edit().clear().commit();
    }

    /**
     * Stores the public user id.
     *
     * @param publicUserId The public UUID of the current User
     */
    public static void setPublicUserId(String publicUserId) {
        set(PUBLIC_USER_ID, publicUserId);
    }

    public static String getPublicUserId() {
        return get(PUBLIC_USER_ID, String.class);
    }

    /**
     * Marks that the app has been opened.
     */
    public static void setAppOpenedInitial() {
        set(INITIAL_APP_OPENED, true);
    }

    public static boolean isAppOpenedInitial() {
        return get(INITIAL_APP_OPENED, Boolean.class);
    }

    /**
     * Marks that the reader has been opened.
     */
    public static void setReaderOpenedInitial() {
        set(INITIAL_READER_OPENED, true);
    }

    public static boolean isReaderOpenedInitial() {
        return get(INITIAL_READER_OPENED, Boolean.class);
    }

    public static void setCdnUrl(String url) {
        set(CDN_URL, url);
    }

    public static String getCdnUrl() {
        return get(CDN_URL, String.class);
    }

    /**
     * The reviewed flag and the rating go through set one after the other, each with its own
     * commit.
     */
    public static void setAppReviewed(int rateValue) {
        set(IS_APP_REVIEWED, true);
        set(APP_REVIEWED_VALUE, rateValue);
    }

    public static int getAppReviewValue() {
        return get(APP_REVIEWED_VALUE, Integer.class);
    }

    public static boolean isAppReviewed() {
        return get(IS_APP_REVIEWED, Boolean.class);
    }

    public static void setLastReviewAskTime(long time) {
        set(LAST_REVIEW_ASK_TIME, time);
    }

    /**
     * Returns 0 until setLastReviewAskTime has stored a value.
     */
    public static long getLastReviewAskTime() {
        return get(LAST_REVIEW_ASK_TIME, Long.class);
    }

    public static void setSelectedCategoryId(long selectedCategoryId) {
        set(SELECTED_CATEGORY_ID, selectedCategoryId);
    }

    /**
     * Returns 0 until a category id has been stored.
     */
    public static long getSelectedCategoryId() {
        return get(SELECTED_CATEGORY_ID, Long.class);
    }

    public static void setMigrationNumber(int migrationNumber) {
        set(MIGRATION_NUMBER, migrationNumber);

    }

    public static long getMigrationNumber() {
        return get(MIGRATION_NUMBER, Integer.class);
    }

    public static void setTextModeFontSize(int fontSize) {
        set(TEXT_MODE_FONT_SIZE, fontSize);
    }

    /**
     * Returns 0 until a size is stored; no range is enforced on the stored value.
     */
    public static int getTextModeFontSize() {
        return get(TEXT_MODE_FONT_SIZE, Integer.class);
    }

    public static void setAppVersion(int appVersion) {
        set(APP_VERSION, appVersion);
    }

    public static int getAppVersion() {
        return get(APP_VERSION, Integer.class);
    }

    public static void setGcmRegistrationId(String regId) {
        set(GCM_REGISTRATION_ID, regId);
    }

    public static String getGcmRegistrationId() {
        return get(GCM_REGISTRATION_ID, String.class);
    }

    public static String getOldAuthTokenIfAvailable(Context context) throws OldAuthTokenNotAvailableException {
        // Reads the older preferences file directly through the given Context, so this works
        // before instantiate and the key registry does not apply.
        SharedPreferences preferences = context.getSharedPreferences(OLD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new OldAuthTokenNotAvailableException();
        }
        String authToken = preferences.getString(OLD_AUTH_TOKEN_KEY, null);
        // A missing key, read as null, and an empty token are both reported by throwing
        // OldAuthTokenNotAvailableException, so a returned token is never empty.
        if (TextUtils.isEmpty(authToken)) {
            throw new OldAuthTokenNotAvailableException();
        }
        return authToken;
    }

    public static void setReaderBackgroundColor(int readerBackgroundColor) {
        set(READER_BACKGROUND_COLOR, readerBackgroundColor);
    }

    public static int getReaderBackgroundColor() {
        return get(READER_BACKGROUND_COLOR, Integer.class);
    }

    public static void setOnlineSearchEnabled(boolean value) {
        set(ONLINE_SEARCH_ENABLED, value);
    }

    public static boolean isOnlineSearchEnabled() {
        return get(ONLINE_SEARCH_ENABLED, Boolean.class);
    }

    public static void setUseCategorizedSubscriptions(boolean booleanValue) {
        set(USE_CATEGORIZED_SUBSCRIPTIONS, booleanValue);
    }

    public static boolean shouldUseCategorizedSubscriptions() {
        return get(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
    }

    public static void setWidgetIconShowMode(String showMode) {
        set(WIDGET_ICON_SHOW_MODE, showMode);
    }

    public static boolean shouldShowAllWidgetIcons() {
        // True only when the stored mode is exactly all; an unset key reads as an empty string and
        // gives false.
        return TextUtils.equals(get(WIDGET_ICON_SHOW_MODE, String.class), "all");
    }

    public static void setSessionId(long currentTimeMillis) {
        set(SESSION_ID, currentTimeMillis);
    }

    /**
     * Returns 0 until setSessionId has stored a value.
     */
    public static long getSessionId() {
        return get(SESSION_ID, Long.class);
    }
}
