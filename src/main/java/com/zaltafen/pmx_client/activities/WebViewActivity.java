package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseFragmentActivity;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Shows the page of the URL passed under "intent_key_url" in a web view inside the app.
 */
public class WebViewActivity extends BaseFragmentActivity {

    public static final String INTENT_KEY_URL = "intent_key_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity_layout);

        WebView webView = (WebView) findViewById(R.id.web_view_activity_webview);
        // The web view is set up before the first load, so the settings already apply to the first
        // page.
        UiUtils.initWebView(webView);
        // A missing extra gives a null URL. Launchers must use INTENT_KEY_URL.
        webView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));
    }
}
