package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helper class encapsulating all Flurry Analytics calls.<br/>
 * The <code>logEvent</code> methods log "standard" events, <code>logTimedEvent</code> starts a
 * timed event and <code>endTimedEvent(EventName)</code> ends it.<br/>
 * The other methods are encapsulations in order to avoid error prone parameter values and to fill
 * the parameter map with values from item objects.
 * <p/>
 * The basis parameters (bundleIdentifier, clientVersion, userDeviceToken, orientation) are
 * automatically added in the logEvent()-methods.
 */
public class FlurryHelper {

	private static final String LOG_TAG = FlurryHelper.class.getSimpleName();
	/**
	 * Keeps only the last 10 log entries, read back by getEventLogAsString. It is static and
	 * shared by all callers.
	 */
	private static LimitedStack<String> mEventStack = new LimitedStack<String>(10);

	// Flurry Event ids
	public static final String EVENT_LOGIN = "tap_login";
	public static final String EVENT_SEND_VOUCHER_CODE = "enter_voucher_code";
	public static final String EVENT_VOUCHER_SUCCESS = "transaction_voucher_code_complete";

	public static final String EVENT_OPEN_READER = "edition_open_reader";
	public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
	public static final String EVENT_READER_SHOW_PAGES = "reader_show_pages";
	public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
	public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmarks";
	public static final String EVENT_READER_SHOW_PAYMENT_PAGE = "reader_show_paymentpage";
	public static final String EVENT_READER_SHOW_NAVIGATION = "reader_show_navigation";
	public static final String EVENT_READER_SHOW_SHARING = "reader_show_sharing";
	public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
	public static final String EVENT_READER_OPEN_PREFIX = "reader_open_";
	public static final String EVENT_READER_OPEN_WIDGET = "reader_open_widget";
	public static final String EVENT_READER_SHOW_HOTZONES = "reader_hotzone_highlight";
	public static final String EVENT_READER_CLOSE_READER = "edition_close_reader";

	public static final String EVENT_SHARE_FACEBOOK = "share_facebook";
	public static final String EVENT_SHARE_EMAIL = "share_email";
	public static final String EVENT_SHARE_ALL = "share_all";

	// Flurry Events for buttons or menu
	public static final String EVENT_SHOW_SEARCH = "show_search";
	public static final String EVENT_PAYMENT_PURCHASE_EDITION = "tap_purchase";
	public static final String EVENT_PAYMENT_PURCHASE_SUBSCRIPTION = "tap_subscription";
	public static final String EVENT_PAYMENT_PURCHASE_SUCCESS = "transaction_purchase_complete";
	public static final String EVENT_PAYMENT_SUBSCRIPTION_SUCCESS = "transaction_subscription_complete";

	public static final String EVENT_READER_EDITION_DOWNLOAD_STARTED = "edition_download";
	public static final String EVENT_READER_EDITION_DOWNLOAD_FINISHED = "edition_download_complete";
	public static final String EVENT_OPEN_APPLICATION = "open_application";

	// Flurry Kiosk specific events
	public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_layer_settings";
	public static final String EVENT_KIOSK_SHOW_LOGIN = "kiosk_layer_login";
	public static final String EVENT_KIOSK_SHOW_REGISTER = "kiosk_layer_register";
	public static final String EVENT_KIOSK_SHOW_RESTORE = "kiosk_layer_restore";
	public static final String EVENT_KIOSK_SHOW_IMPRINT = "kiosk_layer_terms";
	public static final String EVENT_KIOSK_SHOW_SHARING = "kiosk_layer_sharing";
	public static final String EVENT_KIOSK_SHOW_SUBSCRIPTIONS = "kiosk_layer_subscriptions";
	public static final String EVENT_KIOSK_SHOW_VOUCHER_CODE = "kiosk_layer_voucher_code";
	public static final String EVENT_KIOSK_SHOW_FILTER_NAVIGATION = "kiosk_show_filter_navigation";
	public static final String EVENT_KIOSK_SHOW_USER_NAVIGATION = "kiosk_show_user_navigation";
	public static final String EVENT_KIOSK_SHOW_FILTER_ALL_EDITIONS = "kiosk_show_filter_all_editions";
	public static final String EVENT_KIOSK_SHOW_FILTER_CATEGORIES = "kiosk_show_filter_categories";
	public static final String EVENT_KIOSK_SHOW_FILTER_BOOKMARKS = "kiosk_show_filter_bookmarks";
	public static final String EVENT_KIOSK_SHOW_FILTER_DOWNLOADED_EDITIONS = "kiosk_show_filter_downloaded_editions";
	public static final String EVENT_KIOSK_SHOW_FILTER_PURCHASED_EDITIONS = "kiosk_show_filter_purchased_editions";
	public static final String EVENT_KIOSK_SHOW_EDITION_INFO = "kiosk_show_edition_info";
	public static final String EVENT_SHOW_HELP = "show_help";

	public static final String EVENT_SEARCH_RESULT_STARTED_DOWNLOAD = "search_result_started_download";

	// Flurry event param keys
	public static final String KEY_FROM_WHERE = "from_where";
	public static final String KEY_UNIQUE_READER = "uniqueReader";
	public static final String KEY_BUNDLE_IDENTIFIER = "bundleIdentifier";
	public static final String KEY_EDITION_ID = "editionId";
	public static final String KEY_PAGE_NUMBER = "pageNumber";
	public static final String KEY_WIDGET_ID = "resourceId";
	public static final String KEY_WIDGET_TYPE = "widgetType";
	public static final String KEY_LOCAL_TIME = "localTime";
	public static final String KEY_SALE_TYPE = "saleType";
	public static final String KEY_IS_PREVIEW = "isPreview";
	public static final String KEY_CLIENT_VERSION = "clientVersion";
	public static final String KEY_USER_DEVICE_TOKEN = "userDeviceToken";
	public static final String KEY_ORIENTATION = "orientation";
	public static final String KEY_IAB_RECEIPT = "inAppBillingReceipt";

	// Special data related values
	public static final String VALUE_KIOSK = "kiosk";
	public static final String VALUE_READER = "reader";
	public static final String VALUE_SEARCH = "search";
	public static final String VALUE_NAVIGATION = "navigation";
	public static final String VALUE_PAGE = "page";
	public static final String VALUE_TOOLBAR_ICON = "toolbarIcon";
	public static final String VALUE_PAGE_SLIDE = "pageSlide";
	public static final String VALUE_JUMP_TO_PAYMENT_BUTTON = "jumpToPaymentButton";

	/**
	 * Generic <code>logEvent</code> without any parameters for <code>eventString</code> as can be
	 * found in <code>FlurryHelper</code>
	 * 
	 * @param eventString
	 */
	public static void logEvent(String eventString) {
		DebugLogger.d(":: logEvent :: " + eventString);
		// The base params are built fresh on every call, so orientation and token reflect the
		// moment of logging.
		FlurryAgent.logEvent(eventString, getBasisParams());
		mEventStack.push(":: logEvent :: " + eventString);
	}

	/**
	 * Builds the params added to every event. The bundle id has the form
	 * "package|deliveryProfileId". The device token has the form "publicUserId|ANDROID_ID", with
	 * "unknown" standing in for an empty public user id; the auth token is not sent.
	 */
	private static Map<String, String> getBasisParams() {
		Map<String, String> basisParams = new HashMap<String, String>();
		Context context = PMXApplication.getInstance();
		String appVersion = Utils.tryGetAppVersionName();
		int orientation = context.getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including undefined, is reported as landscape.
		String orientationString = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
				ORIENTATION_PORTRAIT :
				ORIENTATION_LANDSCAPE;
		basisParams.put(KEY_BUNDLE_IDENTIFIER, concatenateValueParams(context.getPackageName(), Branding
				.getString("delivery_profile_id")));
		basisParams.put(KEY_CLIENT_VERSION, appVersion);
		basisParams.put(KEY_USER_DEVICE_TOKEN, concatenateValueParams(getPublicUserId(), Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		basisParams.put(KEY_ORIENTATION, orientationString);
		return basisParams;
	}

	private static final String ORIENTATION_PORTRAIT = "Portrait";
	private static final String ORIENTATION_LANDSCAPE = "Landscape";

	/**
	 * The result is used in place of an empty stored id. The stored id must not be null,
	 * since isEmpty() is called on it.
	 */
	private static String getPublicUserId() {
		String publicUserId = PreferencesHelper.getPublicUserId();
		if (publicUserId.isEmpty()) {
			publicUserId = "unknown";
		}
		return publicUserId;
	}

	/**
	 * "Standard" <code>logEvent</code> method for a defined <code>eventString</code> as can be found
	 * in <code>FlurryHelper</code> and specific <code>parameters</code> which will be passed to
	 * flurry as it is - no checks are done in this method
	 * 
	 * @param eventString
	 * @param parameters
	 */
	public static void logEvent(String eventString, Map<String, String> parameters) {
		// The log line is written before the base params are merged, so it shows only the caller's
		// params.
		DebugLogger.d(":: logEvent :: " + eventString + ": params=" + new Gson().toJson(parameters));
		parameters.putAll(getBasisParams());
		FlurryAgent.logEvent(eventString, parameters);
		mEventStack.push(":: logEvent :: " + eventString);
	}

	/**
	 * "Standard" but timed <code>logEvent</code> method for a defined <code>eventString</code> as
	 * can be found in <code>FlurryHelper</code> and specific <code>parameters</code> which will be
	 * passed to flurry as it is - no checks are done in this method
	 * 
	 * @param eventString
	 * @param parameters
	 */
	public static void logTimedEvent(String eventString, Map<String, String> parameters) {
		// The event stays open in Flurry until endTimedEvent is called with the same event string.
		DebugLogger.d(":: logTimedEvent :: " + eventString + ": params=" + new Gson().toJson(parameters));
		parameters.putAll(getBasisParams());
		FlurryAgent.logEvent(eventString, parameters, true);
		// Unlike logEvent, this stack entry records the merged params, base params included.
		mEventStack.push(":: logTimedEvent :: " + eventString + ": params=" + new Gson().toJson(parameters));
	}

	/**
	 * Generic and effective <code>logEvent</code> method with a <code>fromWhere</code> parameter for
	 * a defined <code>eventString</code> as can be found in <code>FlurryHelper</code>
	 * 
	 * @param eventString
	 * @param fromWhere
	 */
	public static void logEvent(String eventString, String fromWhere) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(KEY_FROM_WHERE, fromWhere);
		logEvent(eventString, parameters);
	}

	/**
	 * Helper method to concatenate passed parameter <code>objects</code> with a "|" sign to a single
	 * string (for e.g. "<code>Value1|Value2|Value3|Value4</code>" with the object
	 * parameters <code>value1, value2, value3, value4</code>)
	 * 
	 * @param objects
	 * @return concatenated objects
	 */
	private static String concatenateValueParams(Object... objects) {
		StringBuilder valueBuilder = new StringBuilder(1000);

		for (Object currentObject : objects) {
			valueBuilder.append(currentObject);
			valueBuilder.append("|");
		}
		// Removes the separator left after the last value, for example "a|b|" becomes "a|b".
		valueBuilder.deleteCharAt(valueBuilder.length() - 1);

		return valueBuilder.toString();
	}

	/**
	 * Method to log caught exceptions which shall be handled as "unexpected/forced error status" in
	 * order to be able to fix possible bugs
	 * 
	 * @param id
	 * @param where
	 * @param message
	 * @param exception
	 */
	public static void logCatchError(String id, String where, String message, Exception exception) {
		FlurryAgent.onError(id, "Caught Exception (no app crash) :: " + message, exception);
	}

	/**
	 * Special method for ending a Flurry timedEvent with the passed <code>eventString</code>
	 * parameter
	 * 
	 * @param eventString
	 */
	public static void endTimedEvent(String eventString) {
		DebugLogger.d(":: endTimedEvent :: " + eventString);
		FlurryAgent.endTimedEvent(eventString);
		mEventStack.push(":: endTimedEvent :: " + eventString);
	}

	/**
	 * Helper method to log reader specific events with the reader params of the passed
	 * <code>edition</code>
	 * 
	 * @param eventString
	 * @param edition
	 */
	public static void logReaderEvent(String eventString, Edition edition) {
		Map<String, String> params = getReaderParams(edition);
		logEvent(eventString, params);
	}

	/**
	 * * Helper method to enable generating of typical reader params in order to be able to pass them
	 * via flurry methods
	 * 
	 * @param edition to use for to generate the specific params
	 * @return params in a <code>Map<String, String></code>
	 */
	private static Map<String, String> getReaderParams(Edition edition) {
		Map<String, String> params = new HashMap<String, String>();
		if (edition != null) {
			params.put(KEY_EDITION_ID, getEditionIdStringValue(edition));
			params.put(KEY_PAGE_NUMBER, getPageNumberStringValue(edition));
			params.put(KEY_IS_PREVIEW, String.valueOf(edition.mIsPreview));
		}
		return params;
	}

	public static String getEditionIdStringValue(Edition edition) {
		return getEditionIdStringValue(edition.mName, edition.mId);
	}

	public static String getEditionIdStringValue(Cover cover) {
		return getEditionIdStringValue(cover.mTitle, cover.mEditionId);
	}

	/**
	 * Produces "appName|name|id", for example "App|Issue 5|42".
	 */
	public static String getEditionIdStringValue(String name, long id) {
		return concatenateValueParams(getAppName(), name, id);
	}

	private static String getAppName() {
		return PMXApplication.getInstance().getString(R.string.app_name);
	}

	public static String getPageNumberStringValue(Edition edition) {
		// The index is passed through as reported by the edition. Its fallback argument -2 would
		// come out as "Seite -1".
		return getPageNumberStringValue(edition.mName, edition.mId, edition.getCurrentPageIndex(-2));
	}

	public static String getPageNumberStringValue(String name, long id, int currentPageIndex) {
		// The page index is zero-based and shown one-based, for example index 0 gives
		// "appName|name|id|Seite 1".
		return concatenateValueParams(getAppName(), name, id, "Seite " + (currentPageIndex + 1));
	}

	/**
	 * Helper method making logging of a openImageEvent easier
	 * 
	 * @param fromWhere the event occured
	 * @param edition the event occured from within
	 * @param widgetId the event is related to
	 */
	public static void logOpenImageEvent(String fromWhere, Edition edition, long widgetId) {
		Map<String, String> params = getWidgetParams(edition, widgetId);
		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(FlurryHelper.EVENT_READER_OPEN_PREFIX + "image", params);
	}

	/**
	 * Helper method making logging of openTextEvent easier
	 * 
	 * @param edition The event occured
	 * @param widgetId The event is related to
	 */
	public static void logOpenTextEvent(Edition edition, long widgetId) {
		Map<String, String> params = getWidgetParams(edition, widgetId);
		logEvent(FlurryHelper.EVENT_READER_OPEN_PREFIX + "text", params);
	}

	public static void logWidgetEvent(String eventString, Edition edition, long id) {
		Map<String, String> params = getWidgetParams(edition, id);
		logEvent(eventString, params);
	}

	/**
	 * * Helper method to enable generating of widget params in order to be able to pass them via
	 * flurry methods
	 * 
	 * @param edition to use for to generate the specific params
	 * @param widgetId widget id to use
	 * @return params in a <code>Map<String, String></code>
	 */
	public static Map<String, String> getWidgetParams(Edition edition, long widgetId) {
		Map<String, String> params = getReaderParams(edition);
		params.put(KEY_WIDGET_ID, String.valueOf(widgetId));
		return params;
	}

	/**
	 * Helper method to log the opening of a <code>widget</code>, choosing the event by the widget
	 * type
	 * 
	 * @param edition
	 * @param widget
	 */
	public static void logWidgetEvent(Edition edition, Widget widget) {
		switch (widget.getType()) {
		case AUDIO:
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + widget.getTypeAsString(), edition, widget.mId);
			break;
		case VIDEO:
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + widget.getTypeAsString(), edition, widget.mId);
			break;
		case URL_INTERN:
		case URL_EXTERN:
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + "weblink", edition, widget.mId);
			break;
		case PAGE:
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + "pagelink", edition, widget.mId);
			break;
		default:
			logTypedWidgetEvent(EVENT_READER_OPEN_WIDGET, edition, widget);
			break;
		}
	}

	public static void logTypedWidgetEvent(String eventString, Edition edition, Widget widget) {
		Map<String, String> params = getWidgetParams(edition, widget.mId);
		params.put(KEY_WIDGET_TYPE, widget.getTypeAsString());
		logEvent(eventString, params);
	}

	/**
	 * Helper method to log specific reader cover events
	 * 
	 * @param eventString
	 * @param cover
	 */
	public static void logReaderEvent(String eventString, Cover cover) {
		Map<String, String> params = getReaderParams(cover);
		logEvent(eventString, params);
	}

	/**
	 * Helper method to enable generating of typical reader params based on <code>Cover</code> in
	 * order to be able to pass them flurry methods
	 * 
	 * @param cover to use for to generate the specific params
	 * @return params in a <code>Map<String, String></code>
	 */
	public static Map<String, String> getReaderParams(Cover cover) {
		Map<String, String> params = new HashMap<String, String>();
		if (cover != null) {
			params.put(KEY_EDITION_ID, getEditionIdStringValue(cover));
		}
		return params;
	}

	/**
	 * Helper method to log subscription events
	 * 
	 * @param subscriptionType
	 * @param fromWhere
	 */
	public static void logPurchaseSubscriptionEvent(SubscriptionType subscriptionType, String fromWhere) {
		Map<String, String> params = new HashMap<String, String>();
		// The sale type is built from id, title and a product string that itself contains "|", so
		// the value has more "|"-separated parts than arguments.
		params.put(KEY_SALE_TYPE,
				concatenateValueParams(subscriptionType.mId, subscriptionType.mTitle,
						"googleId:" + subscriptionType.mGoogleProductId + "|amazonSku:"
								+ subscriptionType.mAmazonProductId));
		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(FlurryHelper.EVENT_PAYMENT_PURCHASE_SUBSCRIPTION, params);
	}

	/**
	 * Entries come out in the iteration order of LimitedStack, one per line, using the platform
	 * line separator.
	 */
	public static String getEventLogAsString() {
		StringBuilder events = new StringBuilder();
		String separator = System.getProperty("line.separator");
		for (String e : mEventStack) {
			events.append(e);
			events.append(separator);
		}
		return events.toString();
	}

	/**
	 * Helper method to log specific reader cover events
	 * 
	 * @param eventString
	 * @param cover
	 * @param fromWhere
	 */
	public static void logReaderEvent(String eventString, Cover cover, String fromWhere) {
		Map<String, String> params = getReaderParams(cover);
		params.put(FlurryHelper.KEY_FROM_WHERE, fromWhere);
		logEvent(eventString, params);
	}

	/**
	 * Formats the current local time to the hour, for example "2020-03-07 14". Minutes and seconds
	 * are dropped by the pattern.
	 */
	public static String getLocalTimeString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
		Calendar now = Calendar.getInstance();
		Calendar localTimeCalendar = new GregorianCalendar();
		localTimeCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
		localTimeCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		localTimeCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
		localTimeCalendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		return dateFormat.format(localTimeCalendar.getTime());
	}

}
