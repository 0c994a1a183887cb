/*
 * Shows an article's text in a WebView by filling the branded HTML CSS template. The article text,
 * taken from the widget or from an intent extra when there is no widget, replaces %CONTENT% once,
 * while the font size replaces %FONTSIZE% each time the page is loaded. The font size is kept in
 * preferences, starts from a branded default, and moves in steps of one between 11 and 35 through
 * the text buttons. When loading fails, handleError falls back to the intent's article text before
 * giving up.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

public class ArticleActivity extends BaseWebViewWidgetActivity {

    public static final String LOG_TAG = ArticleActivity.class.getSimpleName();

    private static final String FONT_SIZE_PLACEHOLDER = "%FONTSIZE%";
    private static final String CONTENT_PLACEHOLDER = "%CONTENT%";

    public static final String INTENT_KEY_ARTICLE_TEXT = "intent_key_article_text";

    private String mHtmlContent;
    /**
     * mHtmlContent keeps the font-size placeholder so it can be substituted again; mTmpHtmlContent
     * is the last filled-in copy that is actually loaded.
     */
    private String mTmpHtmlContent;
    private int mFontSize;

    @Override
    protected void initViews() throws Exception {
        super.initViews();

        enableSelectableWebView();

        setSpecialArticleWebViewSettings(mWebView.getSettings());

        tryInitCssHtml();

        initFontSize();
    }

    private void enableSelectableWebView() {
        // When selectable text is disabled, consuming every long click keeps the WebView from
        // starting text selection.
        if (!Branding.getBoolean("reader_selectable_text_mode_enabled")) {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }
    }

    private void tryInitCssHtml() throws Exception {
        String cssHtml = Branding.getString("html_css_template");

        // Only the content placeholder is replaced here; %FONTSIZE% is left so
        // changeAndSaveFontSize can substitute it on each reload.
        mHtmlContent = cssHtml.replace(CONTENT_PLACEHOLDER, getArticleText());
    }

    private String getArticleText() throws Exception {
        return mWidget == null ? getArticleTextFromIntent() : mWidget.mContent;
    }

    private String getArticleTextFromIntent() throws Exception {
        String articleText = this.getIntent().getStringExtra(INTENT_KEY_ARTICLE_TEXT);

        if (TextUtils.isEmpty(articleText)) {
            // An empty or missing extra throws, and the exception propagates out of initViews to
            // whichever error handler called it.
            throw new Exception("The article text was empty");
        }

        return articleText;
    }

    private void setSpecialArticleWebViewSettings(WebSettings webSettings) {
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    private void initFontSize() {
        mFontSize = PreferencesHelper.getTextModeFontSize();
        // A stored size of 0 is treated as unset: the branded default is used and saved, so later
        // launches read it from preferences.
        if (mFontSize == 0) {
            mFontSize = Branding.getInteger("text_mode_font_size");
            PreferencesHelper.setTextModeFontSize(mFontSize);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_article;
    }

    @Override
    public int getWebViewResId() {
        return R.id.activity_article_webview;
    }

    @Override
    protected void loadWidgetContent() {
        changeAndSaveFontSize();
        mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
    }

    public void onClickIncreaseText(View view) {
        // Sizes move by one per click and stop at 35: from 34 a click reloads the page at 35px,
        // while at 35 a click does nothing.
        if (mFontSize < 35) {
            mFontSize++;

            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    public void onClickDecreaseText(View view) {
        if (mFontSize > 11) {
            mFontSize--;

            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    private void changeAndSaveFontSize() {
        if (!TextUtils.isEmpty(mHtmlContent)) {
            PreferencesHelper.setTextModeFontSize(mFontSize);
            // A size of 16 turns the placeholder into 16px. If mHtmlContent is empty,
            // mTmpHtmlContent keeps its previous value.
            mTmpHtmlContent = mHtmlContent.replace(FONT_SIZE_PLACEHOLDER, mFontSize + "px");
        }
    }

    @Override
    protected void handleError(Exception ex) {
        // Retries with the intent's article text first; only if that also throws does the base
        // handler toast and finish.
        tryDisplayArticleTextIfAvailable();
    }

    private void tryDisplayArticleTextIfAvailable() {
        try {
            displayArticleTextIfAvailable();
        } catch (Exception ex) {
            super.handleError(ex);
        }
    }

    private void displayArticleTextIfAvailable() throws Exception {
        // With the extra present, the views are initialized again and the page is loaded; without
        // it the activity just finishes, with no toast.
        if (this.getIntent().hasExtra(INTENT_KEY_ARTICLE_TEXT)) {
            initViews();
            loadWidgetContent();
        } else {
            finish();
        }
    }
}
