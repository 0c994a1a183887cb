/*
 * Static helpers for Android views. They show and hide the soft keyboard, build a search-result
 * excerpt with the matched phrase in bold, lock screen orientation from Branding flags, set up a
 * WebView, adjust layout params, and run a callback after the next layout pass. For search
 * results, prepareTextViewForSearchResult cuts an excerpt with prepareArticleText, puts it in the
 * TextView, and then setTextBold reads that same text back and bolds the first case-insensitive
 * match. The class holds no state apart from string constants.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.reader.WidgetWebChromeClient;
import com.zaltafen.pmx_client.utils.reader.WidgetWebViewClient;

public class UiUtils {

    private static final String BOLD_START_TAG = "<b>";
    private static final String BOLD_END_TAG = "</b>";
    private static final String WEBVIEW_CACHE_DATABASE = "webview_cache_database";

    /**
     * Makes an implicit request for the soft keyboard for editText, not a forced one.
     */
    public static void showKeyBoard(Context context, EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard through the window token of editText; a null editText does nothing.
     */
    public static void dismissKeyboard(Context context, EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Sets the window's soft input mode instead of hiding the keyboard just once, so the keyboard
     * stays hidden whenever this window later gains focus.
     */
    public static void dismissKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The excerpt is set as plain text first, because setTextBold works on whatever text the view
     * already holds.
     */
    public static void prepareTextViewForSearchResult(SearchResult result, TextView textView, int resultCharCount) {
        final String resultText = prepareArticleText(result, resultCharCount);
        textView.setText(resultText);
        setTextBold(textView, result.mSearchPhrase);
    }

    /**
     * Bolds the first match of the phrase in the TextView's current text. The text and the phrase
     * are both lowercased before searching.
     */
    public static void setTextBold(TextView textView, final String articleTitlePhrase) {
        final CharSequence charSequence = textView.getText();

        if (TextUtils.isEmpty(charSequence)) {
            return;
        }

        final String articleTitle = charSequence.toString();
        // Both strings are lowercased only for the search; the substrings below come from the
        // original text, so case is kept. Example: text "a Cat sat" with phrase "cat" gives
        // startIndex 2 and endIndex 5, and the result is "a <b>Cat</b> sat".
        final int startIndex = articleTitle.toLowerCase().indexOf(articleTitlePhrase.toLowerCase());
        final int endIndex = startIndex + articleTitlePhrase.length();
        // No match (indexOf returns -1) leaves the text unchanged.
        if (startIndex >= 0 && endIndex > 0) {
            final String preSearchResult = articleTitle.substring(0, startIndex);
            final String postSearchResult = articleTitle.substring(endIndex, articleTitle.length());
            final String searchResult = articleTitle.substring(startIndex, endIndex);
            final String boldResult = preSearchResult + BOLD_START_TAG + searchResult + BOLD_END_TAG + postSearchResult;
            // The whole joined string is parsed by Html.fromHtml, and the TextView gets the
            // resulting Spanned.
            final Spanned spanned = Html.fromHtml(boldResult);
            textView.setText(spanned);
        }
    }

    /**
     * Keeps up to resultCharCount characters on each side of where the match starts. Example: a
     * 100-character article with the match at 40 and a count of 15 gives substring(25, 55). A
     * phrase longer than the count is cut short. With no match the position is -1, so the excerpt
     * becomes substring(0, count - 1) from the start. The ellipses are added even when the window
     * reaches an end of the article.
     */
    private static String prepareArticleText(SearchResult result, int resultCharCount) {
        final int searchPhrasePosition = result.mArticleText.toLowerCase().indexOf(result.mSearchPhrase.toLowerCase());
        final int startIndex = Math.max(0, searchPhrasePosition - resultCharCount);
        final int endIndex = Math.min(searchPhrasePosition + resultCharCount, result.mArticleText.length());
        final String text = result.mArticleText.substring(startIndex, endIndex);
        return "..." + text + "...";
    }

    /**
     * Wraps all of the current text in bold tags; empty text is left unchanged.
     */
    public static void setTextBold(TextView textView) {
        final CharSequence charSequence = textView.getText();

        if (!TextUtils.isEmpty(charSequence)) {
            final String boldText = BOLD_START_TAG + charSequence + BOLD_END_TAG;
            final Spanned spanned = Html.fromHtml(boldText);
            textView.setText(spanned);
        }
    }

    /**
     * This constructor takes only the width and height from the current params. The left and top
     * margins become x and y, and the right and bottom margins become zero.
     */
    public static void setPosition(View view, int x, int y) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
        layoutParams.setMargins(x, y, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * When the reader flags allow exactly one orientation, that one is used; otherwise the app
     * flags decide. Landscape is checked first, so reader portrait-only together with app
     * landscape-only gives landscape. If neither group allows exactly one orientation, the current
     * request is left as it is.
     */
    public static void applyReaderScreenOrientation(Activity activity) {
        final boolean readerLandscape = Branding.getBoolean("reader_orientation_landscape_enabled");
        final boolean readerPortrait = Branding.getBoolean("reader_orientation_portrait_enabled");
        final boolean appLandscape = Branding.getBoolean("app_orientation_landscape_enabled");
        final boolean appPortrait = Branding.getBoolean("app_orientation_portrait_enabled");

        final boolean onlyLandscapeForReader = readerLandscape && !readerPortrait;
        final boolean onlyPortraitForReader = !readerLandscape && readerPortrait;
        final boolean onlyLandscapeForApp = appLandscape && !appPortrait;
        final boolean onlyPortraitForApp = !appLandscape && appPortrait;

        if (onlyLandscapeForReader || onlyLandscapeForApp) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (onlyPortraitForReader || onlyPortraitForApp) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * If the app flags allow both orientations or neither, the activity's current requested
     * orientation is left unchanged.
     */
    public static void applyAppScreenOrientation(Activity activity) {
        final boolean appLandscape = Branding.getBoolean("app_orientation_landscape_enabled");
        final boolean appPortrait = Branding.getBoolean("app_orientation_portrait_enabled");
        final boolean onlyLandscape = appLandscape && !appPortrait;
        final boolean onlyPortrait = !appLandscape && appPortrait;

        if (onlyLandscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (onlyPortrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * The alpha is set on the view's own copy of its background drawable, so other views using
     * the same resource keep theirs; a view without a background is skipped.
     */
    public static void setBackgroundAlpha(View view, int rgbAlpha) {
    	Drawable drawable = view.getBackground();
    	if (drawable != null) {
    		drawable.mutate().setAlpha(rgbAlpha);
    	}
    }

    /**
     * Returns without any changes when the view has no context. Otherwise it turns on JavaScript
     * and DOM storage, points the database path at an app-private directory, turns off the wide
     * viewport and zoom, and installs the clients last.
     */
    public static void initWebView(WebView webView) {
        final Context context = webView.getContext();
        if (context == null) {
            return;
        }

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // getDir creates the directory if it is missing and returns it under the app's private
        // data.
        final String cacheDir = context.getDir(WEBVIEW_CACHE_DATABASE, Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(cacheDir);

        settings.setUseWideViewPort(false);
        settings.setSupportZoom(false);

        // These two setters were added in API 16, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        webView.setWebChromeClient(new WidgetWebChromeClient(context));
        webView.setWebViewClient(new WidgetWebViewClient());
    }

    /**
     * The view must already have layout params. Setting them again after the change makes the view
     * lay out once more with the new height.
     */
    public static void setViewHeight(View view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = size;
        view.setLayoutParams(params);
    }

    /**
     * Acts as a one-shot callback: the listener runs on the first global layout, and then the
     * observer removes itself. With a null listener it is still registered and removed but does
     * nothing. Without an observer nothing is registered.
     */
    public static void waitForLayoutPrepared(final View view, final LayoutPreparedListener listener) {
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver == null) {
            return;
        }

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                invokeLayoutListener();
                removeGlobalOnLayoutListenerIfNeeded();
            }

            private void invokeLayoutListener() {
                if (listener != null) {
                    listener.onLayoutPrepared(view);
                }
            }

            private void removeGlobalOnLayoutListenerIfNeeded() {
                // The observer is fetched again because the one captured at registration may no
                // longer be alive, and removing a listener from a dead observer throws
                // IllegalStateException.
                final ViewTreeObserver laterViewTreeObserver = view.getViewTreeObserver();
                if (laterViewTreeObserver != null && laterViewTreeObserver.isAlive()) {
                    laterViewTreeObserver.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

}
