/*
 * Builds and starts intents for the app's own screens and for outside apps, from the reader,
 * article, widget and gallery activities to mail clients, share choosers, browsers, media players
 * and app-store pages. In-app screens receive their data as intent extras: a cover serialized to
 * JSON, a widget id, or article text. The receiving activities read these under the same key
 * strings. Sharing and rating flows build their text from string resources and the store URL. Mail
 * is routed through a check that shows a toast instead of a chooser when no mail client is
 * installed.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;

public class ActivityLauncher {
    private static final String LOG_TAG = ActivityLauncher.class.getSimpleName();
    /**
     * Stripped from mail widget content so that only the bare address goes into EXTRA_EMAIL.
     */
    private static final String PREFIX_MAILTO_URL = "mailto:";

    /**
     * Concatenated with the package name in startMarketAppForRating to open the app's store page.
     */
    public static final String GOOGLE_MARKET_URL = "market://details?id=";
    public static final String AMAZON_MARKET_URL = "http://www.amazon.com/gp/mas/dl/android?p=";

    /********************************************************************************************************
    *                                            Public
    ********************************************************************************************************/

    public static void launchReaderActivityForResult(Activity activity, Cover cover, int requestCode) {
        // The reader's result comes back to the activity's onActivityResult with this requestCode.
        Intent intent = getReaderIntent(activity, cover);
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent getReaderIntent(Context context, Cover cover) {
        Intent intent = new Intent(context, ReaderActivity.class);
        // The cover travels as a JSON string under the "cover" key, not as a Parcelable.
        intent.putExtra("cover", GsonHelper.parseCoverToJson(cover));
        return intent;
    }

    public static void launchReaderActivityOnPageForResult(Activity activity, Cover cover, int pageIndex, int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        // Same reader intent, with a "page_index" extra added so the reader can open at that page.
        intent.putExtra("page_index", pageIndex);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchArticleActivityBySearch(Context context, Cover cover, SearchResult searchResult) {
        // Starts ReaderActivity, not ArticleActivity, with the search result as JSON under
        // "search_result", and does not wait for a result.
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("cover", GsonHelper.parseCoverToJson(cover));
        intent.putExtra("search_result", GsonHelper.parseSearchResultToJson(searchResult));
        context.startActivity(intent);
    }

    public static void launchMailActivity(Context context, String mailWidgetContent) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String emailAddress = mailWidgetContent;
        if (mailWidgetContent.startsWith(PREFIX_MAILTO_URL)) {
            emailAddress = mailWidgetContent.replace(PREFIX_MAILTO_URL, "");
        }
        emailIntent.setType("message/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        // Wrapping the intent in a chooser makes the system show the app picker each time instead
        // of using a default app.
        context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.email_chooser_text)));
    }

    public static void launchAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        // The format arguments are the app name and the store URL, in that order; the edition
        // variant inserts the edition name between them.
        String body = context.getString(R.string.share_app_email_body, appName, storeUrl);
        launchSharing(context, body);
    }

    public static void launchEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_edition_email_body, appName, editionName, storeUrl);
        launchSharing(context, body);
    }

    /**
     * Uses the generic text-send intent with no mail-client check, unlike the launchMailFor…
     * variants.
     */
    private static void launchSharing(Context context, String body) {
        Intent intent = IntentHelper.getBaseSendTextIntent(body);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
    }

    public static void launchMailForAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_app_email_body, appName, storeUrl);
        launchMailForSharing(context, body);
    }

    private static void launchMailForSharing(Context context, String body) {
        String subject = context.getString(R.string.share_email_subject);
        // The recipient is left empty for the user to fill in.
        Intent intent = IntentHelper.getEmailShareIntent("", subject, body);
        launchMailWithChooser(context, intent);
    }

    private static void launchMailWithChooser(Context context, Intent intent) {
        // When no mail client is installed, the user gets a toast instead of a chooser with no
        // entries.
        if (Utils.isMailClientInstalled(context)) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
        } else {
            Toaster.toastLong(R.string.toast_no_mail_configured);
        }
    }

    public static void launchMailForEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_edition_email_body, appName, editionName, storeUrl);
        launchMailForSharing(context, body);
    }

    public static void launchExternalBrowser(Context context, String url) {
        // A malformed or unsupported URL is reported as a corrupt widget instead of being sent to
        // the browser.
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } else {
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    public static void launchWebViewActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WebViewWidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * EditionNotFoundException and PageNotFoundException come from resolving the widget's local
     * file path and are passed on to the caller.
     */
    public static void launchMediaPlayer(Context context, Widget widget) throws EditionNotFoundException, PageNotFoundException {
        Intent intent = getMediaIntent(widget);
        context.startActivity(intent);
    }

    private static Intent getMediaIntent(Widget widget) throws EditionNotFoundException, PageNotFoundException {
        // Throws IllegalArgumentException for any widget that is neither audio nor video, before
        // an intent is built.
        String format = getMediaFormat(widget.getType());
        String localUri = widget.getLocalFilePath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is fixed by widget type, audio/mp3 or video/mp4, whatever the file's real
        // format.
        intent.setDataAndType(Uri.parse(localUri), format);
        return intent;
    }

    private static String getMediaFormat(WidgetType type) {
        String mediaFormat;
        switch (type) {
            case AUDIO:
                mediaFormat = "audio/mp3";
                break;
            case VIDEO:
                mediaFormat = "video/mp4";
                break;
            default:
                throw new IllegalArgumentException("The type of the clicked widget is neither audio nor video");
        }
        return mediaFormat;
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageClippingActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, String articleText) {
        Intent intent = new Intent(context, ArticleActivity.class);
        // Passes the article text itself under its own key, instead of a widget id under
        // "widget_id".
        intent.putExtra("intent_key_article_text", articleText);
        context.startActivity(intent);
    }

    public static void launchWidgetActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Only ActivityNotFoundException is caught, for a device with no store app. It is logged, and
     * the user sees nothing.
     */
    public static void tryStartMarketAppForRating(Context context) {
        try {
            startMarketAppForRating(context);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: tryStartMarketAppForRating ::", e);
        }
    }

    private static void startMarketAppForRating(Context context) {
        String appPackageName = context.getPackageName();
        String marketUrlPrefix = Branding.isAmazonAppStore() ? AMAZON_MARKET_URL : GOOGLE_MARKET_URL;
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrlPrefix + appPackageName));
        // NEW_TASK allows starting from a non-Activity context. NO_HISTORY and
        // CLEAR_WHEN_TASK_RESET keep the store page off this app's back stack.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(marketIntent);
    }

    public static void sendRateEmail(Context context) {
        // The recipient comes from the branding's review_email key, or an empty string if that key
        // is missing.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Branding.getString(Branding.REVIEW_EMAIL_ADDRESS), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rate_email_subject, context.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rate_email_body));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        launchMailWithChooser(context, intent);
    }
}
