package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.GCMRegistrationId;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * App-wide helpers for browsing, background tasks, formatting, GCM registration, version checks
 * and store links.
 */
public class Utils {

    public static final String LOG_TAG = Utils.class.getSimpleName();

    public static final String MIME_TEXT_HTML = "text/html";
    public static final String MIME_TEXT_PLAIN = "text/plain";

    public static final String AMAZONSTORE_URL_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String PLAYSTORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    public static final String UNKNOWN = "unknown";
    private static final long ONE_DAY_IN_MILLISEC = DateUtils.DAY_IN_MILLIS;

    /**
     * Open url in external / system browser
     * @param url to open
     */
    public static void openExternalBrowser(Context context, final String url) {
        // Invalid URLs are ignored silently, with no activity started.
        if (URLUtil.isValidUrl(url)) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK allows calling this with a non-activity context.
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browser);
        }
    }

    /**
     * The WebViewActivity receives the URL under the key "intent_key_url".
     */
    public static void openInternalBrowser(Context context, final String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("intent_key_url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Executes the AsyncTask on the thread pool executor
     */
    public static <Params,Progress,Result> void executeBackgroundTask(final AsyncTask<Params,Progress,Result> task, final Params... params) {
        try {
            final ThreadPoolExecutor threadPoolExecuter = getThreadPoolExecutor();
            if(params != null && params.length > 0) {
                task.executeOnExecutor(threadPoolExecuter, params);
            } else {
                // An explicit null array is passed when there are no params, so a null or empty
                // varargs array is treated the same way.
                task.executeOnExecutor(threadPoolExecuter, (Params[])null);
            }
        } catch(RejectedExecutionException e) {
            Log.e(LOG_TAG, "Exception while execute BackgroundTask: " + e);
        }
    }

    /**
     * Outside testing builds, the shared AsyncTask pool's core size is raised to its maximum, so
     * core threads stay up to that limit. This changes the pool for every AsyncTask in the
     * process.
     */
    private static ThreadPoolExecutor getThreadPoolExecutor() {
        ThreadPoolExecutor threadPoolExecuter = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (! Branding.isTestingApp()) {
            threadPoolExecuter.setCorePoolSize(threadPoolExecuter.getMaximumPoolSize());
        }
        return threadPoolExecuter;
    }

    /**
     * Given a Date object, returns a string with the format "dd.MM.yyyy". Given null it will throw a InvalidObjectException.
     * @param dateToFormat Given Date that has to be formated.
     * @return Returns the formatted date.
     * @throws InvalidObjectException If the Object passed to this function is null, this exception will be thrown.
     */
    public static String formatDate(Date dateToFormat) throws InvalidObjectException {
        validateObject(dateToFormat);
        // A new formatter is built on every call, which avoids sharing SimpleDateFormat, a class
        // that is not thread-safe. The default locale is used.
        final SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy");

        return sd.format(dateToFormat);
    }

    /**
     * This function throws a InvalidObjectException exception if the given object is null.
     * @param object Given object to check.
     * @throws InvalidObjectException If the Object passed to this function is null, this exception will be thrown.
     */
    public static void validateObject(Object object) throws InvalidObjectException {
        if (object == null) {
            throw new InvalidObjectException("The object to work with is null");
        }
    }

    /**
     * Concatenates the price string with the given currency String. If either or both string are/ is null, it will throw an InvalidObjectException.
     * @param value Price value.
     * @param currency Currency string.
     * @return Returns the concatenated string.
     * @throws InvalidObjectException If the Object passed to this function is null, this exception will be thrown.
     */
    public static String formatPrice(String value, String currency) throws InvalidObjectException {
        // Currency is checked first, so with both null the exception comes from the currency
        // check.
        validateObject(currency);
        validateObject(value);

        return value + " " + currency;
    }

    /**
     * Extracts the file name out of the given url and return the file name.
     * @param url Url
     * @return Returns the extracted file name out of the given url.
     * @throws FileNameExtractionException Will be thrown if the url has a faulty format.
     */
    public static String extractFileName(String url) throws FileNameExtractionException {
        if(TextUtils.isEmpty(url)) {
            throw new FileNameExtractionException("url is empty");
        }

        // Returns everything after the last slash. For "a/b.jpg" this gives "b.jpg". A trailing
        // slash gives an empty string, and a URL with no slash throws.
        final int start = url.lastIndexOf("/");
        final int end = url.length();

        validateIndex(start, end);
        return url.substring(start + 1, end);
    }

    private static void validateIndex(final int start, final int end) throws FileNameExtractionException {
        if (start < 0 || start > end) {
            throw new FileNameExtractionException("index is < 0");
        }
    }

    /**
     * Returns an empty string for empty input or input without a dot. Otherwise it returns the
     * text from the last dot before the last "?" (or the end) up to there, and throws unless that
     * text is .jpg, .jpeg, .mp3, .mp4 or .zip. Example: "x/a.mp3?t=1.5" gives ".mp3".
     */
    public static String extractFileSuffix(String url) throws FileNameExtractionException {
        String suffix = "";
        if(TextUtils.isEmpty(url) || !url.contains(".")) {
            return suffix;
        }

        final int end = getSuffixEnd(url);
        final int start = url.lastIndexOf(".", end);
        int bufferLength = url.length();

        validateIndex(start, bufferLength);
        validateIndex(end, bufferLength);

        suffix = url.substring(start,end);
        validateSuffix(suffix);

        return suffix;
    }

    private static int getSuffixEnd(final String url) {
        if (url.contains("?")) {
            return url.lastIndexOf("?");
        } else {
            return url.length();
        }
    }

    private static void validateSuffix(final String suffix) throws FileNameExtractionException {
        // The comparison is case-sensitive, so ".JPG" is rejected.
        if (!(suffix.equals(".jpg")) && !(suffix.equals(".jpeg")) && !(suffix.equals(".mp3")) && !(suffix.equals(".mp4")) && !(suffix.equals(".zip"))) {
            throw new FileNameExtractionException("suffix is invalid");
        }
    }

    /**
     * Posts the given GCM registration id to the server
     * @param registrationId The registration id to send to the server.
     */
    public static void postGCMRegistrationIdToServer(final Context context, final String registrationId) {
        final GCMRegistrationId registrationIdObject = new GCMRegistrationId(registrationId);
        final String registrationIdJson = registrationIdObject.toJSONString();

        trySendGCMRegistrationIdRequest(context, registrationId, registrationIdJson);
    }

    private static void trySendGCMRegistrationIdRequest(final Context context, final String registrationId, final String registrationIdJson) {
        try {
            sendGCMRegistrationIdRequest(context, registrationId, registrationIdJson);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(R.string.toast_error_missing_url, "GCMRegistrationUrl");
        }
    }

    private static void sendGCMRegistrationIdRequest(final Context context, final String registrationId, final String registrationIdJson) throws ApiNotInitializedException {
        ServerHelper.sendGCMRegistrationIdRequest(registrationIdJson, new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader data, int statusCode) {
                DebugLogger.d(" :: GCMRegistration :: RegisterGCM POST to server success");
                int currentAppVersion = getAppVersion(context);
                PreferencesHelper.setAppVersion(currentAppVersion);
                PreferencesHelper.setGcmRegistrationId(registrationId);
            }

            @Override
            public void onResponseFailed(Exception e) {
                DebugLogger.w(" :: GCMRegistration :: RegisterGCM POST to server failed - " + e.getMessage());
            }

        });
    }

    /**
     * Check if the version is the same like in the stored application
     * @return true, if app version differs from stored one
     */
    public static boolean isApplicationUpdated(final Context context) {

        // Get the stored version code of the application
        int registeredVersion = PreferencesHelper.getAppVersion();

        // Get current version code
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            // App has been updated
            PreferencesHelper.setAppVersion(currentVersion);
            return true;
        }

        // Defaults to false
        return false;
    }

    /**
     * Checks whether the collection is empty or not
     * @param collection that should be checked
     * @return true if the collection if empty or null, otherwise return false
     */
    public static boolean isCollectionEmpty(Collection collection) {
        // Null is treated as empty.
        return (collection == null) ? true : collection.isEmpty();
    }

    public static boolean isDeviceInPortrait() {
        return PMXApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDeviceInLandscape() {
        return PMXApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Given a list of abstract data objects, sorts the objects by the id of the objects and return them as list.
     * @param dataObjects The list of objects, that should be sorted.
     * @return The list sorted by the id.
     */
    public static <DataObject extends AbstractDataObject> List<DataObject> sortById(final List<DataObject> dataObjects, final boolean ascending) {
        if(dataObjects != null) {
            Collections.sort(dataObjects, new Comparator<DataObject>() {

                @Override
                public int compare(DataObject lhs, DataObject rhs) {
                    return ascending ? (int)lhs.getId() - (int)rhs.getId() : (int)rhs.getId() - (int)lhs.getId();
                }
            });
        }

        return dataObjects;
    }

    /**
     * Equals-method for strings
     * @param one    first string
     * @param theOther    second string
     * @return true if one string equals to the other string, false if not or null
     */
    public static boolean equals(String one, String theOther) {
        if (one == null || theOther == null) {
            return false;
        } else {
            return one.equals(theOther);
        }
    }

    /**
     * Get the application version name, if failed, return "unknown"
     */
    public static String tryGetAppVersionName() {
        String applicationVersion = null;
        try {
            applicationVersion = getAppVersionName();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetAppVersionName ::", e);
            applicationVersion = UNKNOWN;
        }
        return applicationVersion;
    }

    /**
     * Get the application version name
     */
    private static String getAppVersionName() throws PackageManager.NameNotFoundException {
        Context appContext = PMXApplication.getInstance().getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
        return (TextUtils.isEmpty(packageInfo.versionName)) ? UNKNOWN : packageInfo.versionName;
    }

    public static long getReviewIntervalInMilliSec() {
        Integer reviewDays = Branding.getInteger("review_interval_in_days");
        return ONE_DAY_IN_MILLISEC * reviewDays;
    }

    public static String getStoreUrl() {
        String packageName = PMXApplication.getInstance().getPackageName();

        String urlPrefix;
        // The prefix depends on the store flag in branding; the package name is appended
        // unencoded.
        if (Branding.isAmazonAppStore()) {
            urlPrefix = AMAZONSTORE_URL_PREFIX;
        } else {
            urlPrefix = PLAYSTORE_URL_PREFIX;
        }

        return urlPrefix + packageName;
    }

    /**
     * True when at least one activity accepts ACTION_SEND with text/html. This also counts
     * non-mail apps that accept that type.
     */
    public static boolean isMailClientInstalled(Context context) {
        Intent testIntent = new Intent(Intent.ACTION_SEND);
        testIntent.setType(MIME_TEXT_HTML);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(testIntent, 0);
        return activities.size() > 0;
    }

    public static int getAppVersion(final  Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so a failure here is turned into an
            // unchecked error.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Produces "title | duration | price". The duration and price parts fall back to "n.a."
     * independently.
     */
    public static String formatSubscriptionPurchaseButtonText(final Context context, final SubscriptionType subscriptionType) {
        StringBuilder stringBuilder = new StringBuilder(1024);
        stringBuilder.append(subscriptionType.mTitle).append(" | ");
        stringBuilder.append(tryGetDurationText(context, subscriptionType)).append(" | ");
        stringBuilder.append(tryGetFormattedPrice(subscriptionType));
        return stringBuilder.toString();
    }

    private static String tryGetDurationText(final Context context, final SubscriptionType subscriptionType) {
        String durationText;
        try {
            durationText = getDurationText(context, subscriptionType);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryGetDurationText ::", e);
            durationText = "n.a.";
        }

        return durationText;
    }

    private static String getDurationText(final Context context, final SubscriptionType subscriptionType) {
        // Any unit other than exactly "months", including null, is shown as yearly.
        return equals(subscriptionType.mDurationUnit, "months") ? context.getString(R.string.monthly) : context.getString(R.string.yearly);
    }

    private static String tryGetFormattedPrice(final SubscriptionType subscriptionType) {
        String formattedPrice;
        try {
            formattedPrice = formatPrice(subscriptionType.mPrice, subscriptionType.mCurrency);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: tryGetFormattedPrice ::" + e.getMessage());
            formattedPrice = "n.a.";
        }

        return formattedPrice;
    }

}
