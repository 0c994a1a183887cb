/*
 * Keeps two pieces of process-wide static state: the base server URL, from which the account and
 * ping URLs are built by appending a path, and an ApiUrls object whose fields each feed one
 * getter. Setters refuse empty input, and every getter throws a checked exception instead of
 * returning an empty value. Callers must set the base URL before asking for the account or ping
 * URL, and must set the ApiUrls before asking for any API URL.
 */
package com.zaltafen.server.communication;

import android.text.TextUtils;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

/**
 * Process-wide holder of the base server URL, the URLs derived from it and the API URLs.
 */
public class ServerUrlHolder {

    /**
     * Appended with no separator, so the base URL has to end with "/": a base of "x/" gives
     * "x/account".
     */
    private static final String ACCOUNT_PATH = "account";
    private static final String PING_PATH = "ping";

    /**
     * Null until setBaseServerUrl succeeds; the setter refuses empty strings, so once set it stays
     * non-empty.
     */
    private static String mBaseServerUrl;
    /**
     * Null until setApiUrls gets a non-null value; isApiUrlsSet reports exactly this.
     */
    private static ApiUrls mApiUrls;

    /**
     * Null and "" both throw before the assignment, so a bad call leaves any URL already set in
     * place.
     */
    public static void setBaseServerUrl(String baseServerUrl) throws BaseServerUrlException {
        if (TextUtils.isEmpty(baseServerUrl)) {
            throw new BaseServerUrlException("The base server url is empty");
        }
        mBaseServerUrl = baseServerUrl;
    }

    /**
     * Checked on each read, so the base, account and ping URLs all fail the same way when nothing
     * was set.
     */
    public static String getBaseServerUrl() throws BaseServerUrlException {
        if (TextUtils.isEmpty(mBaseServerUrl)) {
            throw new BaseServerUrlException("The base server url is not set");
        }
        return mBaseServerUrl;
    }

    /**
     * Depends only on the base URL, so it throws BaseServerUrlException and never
     * ApiNotInitializedException.
     */
    public static String getAccountUrl() throws BaseServerUrlException {
        return getBaseServerUrl() + ACCOUNT_PATH;
    }

    public static String getPingUrl() throws BaseServerUrlException {
        return getBaseServerUrl() + PING_PATH;
    }

    /**
     * Only the object itself is checked; single fields may still be empty, and checkUrl catches
     * that per getter.
     */
    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        if (apiUrls == null) {
            throw new ApiNotInitializedException("The api urls are not available");
        }
        mApiUrls = apiUrls;
    }

    /**
     * Lets callers test readiness without catching the exception from getApiUrls.
     */
    public static boolean isApiUrlsSet() {
        return mApiUrls != null;
    }

    /**
     * Each API getter goes through getApiUrls and then checkUrl, so it fails with one of two
     * messages: no ApiUrls at all, or this one field empty. The name only shapes the message.
     */
    public static String getRegistrationUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mRegistrationUrl, "registration");
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mLoginUrl, "login");
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mLogoutUrl, "logout");
    }

    public static String getGoogleRestoreUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mGoogleRestoreUrl, "google restore");
    }

    public static String getAmazonRestoreUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mAmazonRestoreUrl, "amazon restore");
    }

    public static String getGCMRegisterIdUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mGCMRegisterIdUrl, "push tokens");
    }

    public static String getGooglePurchaseUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mGooglePurchaseUrl, "google purchase");
    }

    public static String getGoogleSubscriptionsUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mGoogleSubscriptionsUrl, "google subscriptions");
    }

    public static String getAmazonPurchaseUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mAmazonPurchaseUrl, "amazon purchase");
    }

    public static String getAmazonSubscriptionsUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mAmazonSubscriptionsUrl, "amazon subscriptions");
    }

    public static String getVoucherUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mVouchersUrl, "vouchers");
    }

    public static String getSearchUrl() throws ApiNotInitializedException {
        return checkUrl(getApiUrls().mSearchUrl, "search");
    }

    private static ApiUrls getApiUrls() throws ApiNotInitializedException {
        if (mApiUrls == null) {
            throw new ApiNotInitializedException("The api urls are not initialized yet");
        }
        return mApiUrls;
    }

    /**
     * Null and empty are treated alike; with name "search" and an empty field the message reads
     * "The search url is not available".
     */
    private static String checkUrl(String url, String name) throws ApiNotInitializedException {
        if (TextUtils.isEmpty(url)) {
            throw new ApiNotInitializedException("The " + name + " url is not available");
        }
        return url;
    }
}
