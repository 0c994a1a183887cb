package com.zaltafen.pmx_client.activities.reader;

import android.webkit.WebView;

import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Widget screen built around a WebView. Subclasses name their WebView and load their content
 * into it; loading runs once the subclass's initViews (which starts with this one) has finished.
 */
public abstract class BaseWebViewWidgetActivity extends BaseWidgetActivity {

    protected WebView mWebView;

    @Override
    protected void initViews() throws Exception {
        // getWebViewResId must name a WebView in the subclass's layout, or this cast fails.
        mWebView = (WebView) findViewById(getWebViewResId());
        UiUtils.initWebView(mWebView);
        // This must stay the last step. Because the load is posted, subclasses can still change
        // settings after calling super.initViews.
        postLoadWidgetContent();
    }

    /**
     * Posted, so the rest of the subclass's initViews runs before the content is loaded.
     */
    private void postLoadWidgetContent() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                loadWidgetContent();
            }
        });
    }

    protected abstract int getWebViewResId();

    protected abstract void loadWidgetContent();
}
