package com.zaltafen.pmx_client.utils.reader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web and file links of a widget inside its WebView; other schemes (mailto:, tel:, market:
 * and the like) go to the app that handles them.
 */
public class WidgetWebViewClient extends WebViewClient {

    private static final String LOG_TAG = WidgetWebViewClient.class.getSimpleName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load http, https and file links itself.
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url)) {
            return false;
        }

        // True stops the WebView from trying a scheme it cannot load.
        tryOpenExternally(view, url);
        return true;
    }

    private void tryOpenExternally(WebView view, String url) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenExternally ::" + url, e);
        }
    }
}
