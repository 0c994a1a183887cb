/*
 * Replaces the JavaScript alerts of a WebView with a native dialog built on the given context; the
 * page's script waits on the alert until the dialog's OK button confirms the JsResult.
 */
package com.zaltafen.pmx_client.utils.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;

/**
 * Shows the JavaScript alerts of a widget page as native dialogs.
 */
public class WidgetWebChromeClient extends WebChromeClient {

    private final Context mContext;

    public WidgetWebChromeClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so OK is its only way out, and OK is what confirms the
        // result.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        // Returning true tells the WebView the alert is handled here, so it shows no dialog of its
        // own.
        return true;
    }
}
