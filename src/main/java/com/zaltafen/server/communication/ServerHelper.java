/*
 * Static front for calls to the server. Each send method gets its URL (mostly from
 * ServerUrlHolder), logs it through DebugLogger, wraps a GET or POST request with the caller's
 * listener in a RequestTask, and hands it to Utils.executeBackgroundTask, sometimes with a JSON
 * string as the task input. instantiate must run first: it sets up the ETag cache and builds the
 * user agent. The class-wide state is the user agent, the auth token, a preview flag, and the last
 * edition URL and edition JSON tasks, which are kept so callers can ask whether a request for a
 * given URL is still running.
 */
package com.zaltafen.server.communication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.requests.GetRequest;
import com.zaltafen.server.communication.requests.GetRequestWithoutDefaultHeaders;
import com.zaltafen.server.communication.requests.PostRequest;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.RequestTask;
import com.zaltafen.server.communication.tools.Utils;

import java.io.Reader;
import java.util.Locale;

public class ServerHelper {
	private static final String LOG_TAG = ServerHelper.class.getSimpleName();

	private static final String USER_AGENT_ENVIRONMENT_ANDROID = "Android";
	private static final String USER_AGENT_ENVIRONMENT_AMAZON = "Android-Amazon";

	/**
	 * Last task started by sendEditionJsonRequest, kept only for isEditionJsonRequestRunning. Each
	 * new call replaces it.
	 */
	private static RequestTask<String, Reader> mEditionJsonRequestTask;
	/**
	 * Last task started by sendEditionRequestUrlRequest, kept only for isEditionUrlRequestRunning.
	 * Each new call replaces it.
	 */
	private static RequestTask<String, Reader> mEditionUrlRequestTask;

    private static String mUserAgent;

	/**
	 * Stored exactly as given to setAuthToken. In this class it is read only to decide whether a
	 * ping is sent.
	 */
	private static String mAuthToken;

	private static boolean mIsPreviewApp = false;

	// region init

	public static void instantiate(Context context) {
		// The ETag cache must exist before any request that clears ETags. The default Android user
		// agent set next can later be replaced by setAmazonSpecificUserAgent.
		ETagCache.instantiate(context);

		mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_ANDROID);
	}

	/**
	 * Builds "<package> <versionName>-<versionCode> (<device model>, <environment> <OS release>,
	 * <default locale>)", with environment being Android or Android-Amazon.
	 */
	private static String generateUserAgent(Context context, String environment) {
		StringBuilder userAgent = new StringBuilder();

		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent
					.append(pInfo.packageName)
					.append(" ")
					.append(pInfo.versionName)
					.append("-")
					.append(pInfo.versionCode)
					.append(" (")
					.append(Build.MODEL).append(", ")
					.append(environment).append(" ")
					.append(Build.VERSION.RELEASE).append(", ")
					.append(Locale.getDefault())
					.append(")");

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the builder is still empty, so the user agent becomes
			// an empty string.
			e.printStackTrace();
		}

		return userAgent.toString();
	}

	public static void setAmazonSpecificUserAgent(Context context) {
		// Rebuilds the whole string, changing only the environment label.
		mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_AMAZON);
	}

	public static String getAuthToken() {
		return mAuthToken;
	}

	public static void setAuthToken(String authToken) {
		mAuthToken = authToken;
	}

    public static String getUserAgent() {
		return mUserAgent;
	}

	// endregion

	// region Create account

	public static void sendCreateAccountRequest(String createAccountJsonData, RequestListener<Reader> requestListener) {
		// If resolving the account URL fails, the URL is empty, and the request is still built and
		// run with it.
		String url = tryGetAccountUrl();
		printUrlIfDebug("::sendCreateAccountRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		// The JSON string goes to the task as its input argument. The profile and simple requests
		// pass no input.
		Utils.executeBackgroundTask(requestTask, createAccountJsonData);
	}

	public static void sendUpdateAccountRequest(String updateAccountJsonData, RequestListener<Reader> requestListener) {
		String url = tryGetAccountUrl();

		printUrlIfDebug("::sendUpdateAccountRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new GetRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, updateAccountJsonData);
	}

	// endregion

	// region User profile

	public static void sendProfileRequest(RequestListener<Reader> requestListener) {
		// The profile is fetched from the base server URL itself. The same empty-URL fallback
		// applies.
		String url = tryGetBaseServerUrl();

		printUrlIfDebug("::sendProfileRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new GetRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask);
	}

	/**
	 * Turns a BaseServerUrlException into a logged error and an empty string, so callers never see
	 * the exception.
	 */
	private static String tryGetBaseServerUrl() {
		String url;

		try {
			url = ServerUrlHolder.getBaseServerUrl();
		} catch (BaseServerUrlException e) {
			url = "";
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		return url;
	}

	private static String tryGetAccountUrl() {
		String url;

		try {
			url = ServerUrlHolder.getAccountUrl();
		} catch (BaseServerUrlException e) {
			url = "";
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		return url;
	}

	// endregion

	// region Register, Login, Logout users

	public static void sendRegisterUserRequest(String userJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		// Exceptions thrown by the ServerUrlHolder getter are not caught here. They reach the
		// caller before any task is created or run; the same holds for the other methods declaring
		// a throws clause.
		String url = ServerUrlHolder.getRegistrationUrl();
		printUrlIfDebug("::sendRegisterUserRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
        Utils.executeBackgroundTask(requestTask, userJsonData);
	}

	public static void sendLoginUserRequest(String userJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getLoginUrl();
		printUrlIfDebug("::sendLoginUserRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
        Utils.executeBackgroundTask(requestTask, userJsonData);
	}

	public static void sendLogoutUserRequest(String deviceInfoJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getLogoutUrl();
		printUrlIfDebug("::sendLogoutUserRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
        Utils.executeBackgroundTask(requestTask, deviceInfoJsonData);
	}

	public static void sendGoogleRestoreRequest(String receiptListJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getGoogleRestoreUrl();
		printUrlIfDebug("::sendGoogleRestoreRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
        Utils.executeBackgroundTask(requestTask, receiptListJsonData);
	}

	public static void sendAmazonRestoreRequest(String receiptListJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getAmazonRestoreUrl();
		printUrlIfDebug("::sendAmazonRestoreRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
        Utils.executeBackgroundTask(requestTask, receiptListJsonData);
	}

	// endregion

	// region Google Cloud Messaging (GCM)

	public static void sendGCMRegistrationIdRequest(String registrationIdJson, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getGCMRegisterIdUrl();
		printUrlIfDebug("::sendGCMRegistrationIdRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
        Utils.executeBackgroundTask(requestTask, registrationIdJson);
	}

	// endregion

	// region Google subscription

	public static void sendGoogleCoverReceiptToServer(String purchaseDataJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getGooglePurchaseUrl();
		printUrlIfDebug("::sendGoogleCoverReceiptToServer:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, purchaseDataJsonData);
	}

	public static void sendGoogleSubscriptionReceiptToServer(String purchaseDataJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getGoogleSubscriptionsUrl();
		printUrlIfDebug("::sendGoogleSubscriptionReceiptToServer:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, purchaseDataJsonData);
	}

	// endregion

	// region Amazon subscription

	public static void sendAmazonCoverPurchaseResponseToServer(String purchaseDataJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getAmazonPurchaseUrl();
		printUrlIfDebug("::sendAmazonCoverPurchaseResponseToServer:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, purchaseDataJsonData);
	}

	public static void sendAmazonSubscriptionPurchaseResponseToServer(String purchaseDataJsonData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getAmazonSubscriptionsUrl();
		printUrlIfDebug("::sendAmazonSubscriptionPurchaseResponseToServer:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, purchaseDataJsonData);
	}

	// endregion

	// region In-app editions

	// requestTask purpose is recognized by it's url
    public static void sendEditionRequestUrlRequest(String requestUrl, RequestListener<Reader> requestListener) {
        // force update
        ETagCache.removeETag(requestUrl);

        // The ETag is cleared before logging and starting the task, so this request runs without
        // that stored entry.
        printUrlIfDebug("::sendEditionRequestUrlRequest:: " + requestUrl);

        // Replaces the tracked task without cancelling the earlier one. From then on, only this
        // task is reported by isEditionUrlRequestRunning.
        mEditionUrlRequestTask = new RequestTask<>(new GetRequest(requestUrl), requestListener);
        Utils.executeBackgroundTask(mEditionUrlRequestTask);
    }

    public static boolean isEditionUrlRequestRunning(String requestUrl) {
        return isRequestRunning(mEditionUrlRequestTask, requestUrl);
    }

    private static boolean isRequestRunning(RequestTask<String, Reader> requestTask, String requestUrl) {
        // True only when a task exists, is still running, and was created for exactly this URL. A
        // running task for URL A reports false when asked about URL B. requestUrl must not be
        // null.
        return !(requestTask == null || !requestTask.isRunning()) && requestUrl.equals(requestTask.getRequestUrl());
    }

	public static void sendEditionJsonRequest(String requestUrl, RequestListener<Reader> requestListener) {
		printUrlIfDebug("::sendEditionJsonRequest:: " + requestUrl);

		// Uses the request type without default headers, unlike every other method here.
		mEditionJsonRequestTask = new RequestTask<>(new GetRequestWithoutDefaultHeaders(requestUrl), requestListener);
        Utils.executeBackgroundTask(mEditionJsonRequestTask);
	}

	public static boolean isEditionJsonRequestRunning(String requestUrl) {
		return isRequestRunning(mEditionJsonRequestTask, requestUrl);
	}

    // endregion

	// region Simple requests

	public static void sendSimpleGetRequest(String url, RequestListener<Reader> requestListener) {
		printUrlIfDebug("::sendSimpleGetRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new GetRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask);
	}

	public static void sendSimplePostRequest(String url, RequestListener<Reader> requestListener) {
		printUrlIfDebug("::sendSimplePostRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask);
	}

	// endregion

	// region Voucher

	public static void sendVoucherRequest(String voucherData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getVoucherUrl();
		printUrlIfDebug("::sendVoucherRequest:: " + url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, voucherData);
	}

	// endregion

	// region Search
	public static void sendSearchRequest(String searchData, RequestListener<Reader> requestListener) throws ApiNotInitializedException {
		String url = ServerUrlHolder.getSearchUrl();
        printUrlIfDebug("::sendSearchRequest:: " + url);

		// force update
		ETagCache.removeETag(url);

		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url), requestListener);
		Utils.executeBackgroundTask(requestTask, searchData);
	}
	//endregion

	// region Statistics
	public static void sendPingInformationToServerIfAuthTokenAvailable(String pingInformationJsonData) throws BaseServerUrlException {
		// Does nothing when the token is null or empty, so pings go out only after setAuthToken
		// has stored a non-empty value.
		if (!TextUtils.isEmpty(mAuthToken)) {
			sendPingInformationToServer(pingInformationJsonData);
		}
	}

	private static void sendPingInformationToServer(String pingInformationJsonData) throws BaseServerUrlException {
		String url = ServerUrlHolder.getPingUrl();
		printUrlIfDebug("::sendPingInformationToServer:: " + url);

		// Built without a listener, so the result is not reported back to any caller.
		RequestTask<String, Reader> requestTask = new RequestTask<>(new PostRequest(url));
		Utils.executeBackgroundTask(requestTask, pingInformationJsonData);
	}

	public static void printUrlIfDebug(String url) {
		// Every call goes to DebugLogger.d. Any debug-only filtering happens inside that logger.
		DebugLogger.d(url);
	}

	// endregion

	public static void setIsPreviewApp(boolean isPreviewApp) {
		// Only stored here. This class uses it nowhere except in isPreviewApp.
		mIsPreviewApp = isPreviewApp;
	}

	public static boolean isPreviewApp() {
		return mIsPreviewApp;
	}
}
