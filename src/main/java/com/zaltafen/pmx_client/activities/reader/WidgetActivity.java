package com.zaltafen.pmx_client.activities.reader;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Shows an HTML package widget (classic, gallery, maps): the downloaded zip is unpacked into the
 * widget's folder, whose index.html is loaded.
 */
public class WidgetActivity extends BaseWebViewWidgetActivity {

    @Override
    protected void initViews() throws Exception {
        // super only posts the load, so file access set after this call is still in place before
        // index.html loads.
        super.initViews();
        // The package is a local folder; file access is off by default on newer Android.
        mWebView.getSettings().setAllowFileAccess(true);
    }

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
        try {
            // The path is the widget folder plus FileHelper.INDEX_HTML, joined by plain string
            // concatenation.
            String indexHtmlPath = mWidget.getFilePath() + FileHelper.INDEX_HTML;
            mWebView.loadUrl(FileHelper.getLocalFilePath(indexHtmlPath));
        } catch (Exception e) {
            // A failure to build the path goes to handleError instead of leaving a blank web view.
            handleError(e);
        }
    }
}
