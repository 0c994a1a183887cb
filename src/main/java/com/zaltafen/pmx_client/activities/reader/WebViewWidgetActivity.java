package com.zaltafen.pmx_client.activities.reader;

import com.zaltafen.pmx_client.R;

/**
 * Shows the web page of an internal URL widget; the widget's content is the URL.
 */
public class WebViewWidgetActivity extends BaseWebViewWidgetActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_widget;
    }

    @Override
    protected int getWebViewResId() {
        return R.id.activity_widget_webview;
    }

    @Override
    protected void loadWidgetContent() {
        // mContent holds the URL, which is passed to the web view unchanged.
        mWebView.loadUrl(mWidget.mContent);
    }
}
