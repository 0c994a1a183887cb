/*
 * Base for reader activities that show a single widget. onCreate sets up a full-screen,
 * title-less, hardware-accelerated window, inflates the subclass layout, loads the widget whose id
 * comes from the intent, and then calls the subclass initViews. Downloadable widgets that are
 * missing from disk are fetched first, with the progress circle shown until the download listener
 * fires. Lookup and view-setup failures go to handleError, which logs, toasts and finishes unless
 * a subclass overrides it.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseFragmentActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.views.ProgressCircleView;

public abstract class BaseWidgetActivity extends BaseFragmentActivity {

    public static final String INTENT_KEY_WIDGET_ID = "widget_id";

    protected Widget mWidget;

    private ProgressCircleView mProgressCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyReaderScreenOrientation(this);

        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getLayoutResId());

        initProgressCircle();
        tryInitWidget();
    }

    private void initProgressCircle() {
        // The subclass layout must contain this progress view id, since showProgressCircle and
        // dismissProgressCircle use the view without a null check.
        mProgressCircle = findViewById(R.id.activity_image_gallery_progress);
    }

    private void tryInitWidget() {
        try {
            initWidget();
        } catch (WidgetNotFoundException e) {
            handleError(e);
        }
    }

    private void initWidget() throws WidgetNotFoundException {
        // A missing extra yields id 0, which is passed to the lookup unchanged.
        long widgetId = this.getIntent().getLongExtra(INTENT_KEY_WIDGET_ID, 0);
        mWidget = DatabaseHelper.getWidget(widgetId);

        handleDownloadWidget();
    }

    private void handleDownloadWidget() {
        // Only downloadable widgets without a local resource are downloaded; all other widgets go
        // straight to initViews.
        if (mWidget.isDownloadableWidget() && !mWidget.hasResourceOnDisk()) {
            downloadWidgetAsync();
        } else {
            tryInitViews();
        }
    }

    private void downloadWidgetAsync() {
        showProgressCircle();

        DownloadManager.getInstance().downloadSeparateWidgetAsync(mWidget, new DownloadListener() {
            @Override
            public void onWidgetDownloaded(Widget widget) {
                // initViews runs only inside the download callback, so subclass view setup follows
                // the download.
                dismissProgressCircle();
                tryInitViews();
            }
        });
    }

    private void tryInitViews() {
        try {
            initViews();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Subclasses may override this to recover; the default logs the exception, shows the
     * widget-not-found toast and closes the activity.
     */
    protected void handleError(Exception ex) {
        Log.e(getClass().getSimpleName(), ":: tryInitViews ::" + ex, ex);
        Toaster.toastShort(R.string.toast_widget_not_found);
        finish();
    }

    protected void showProgressCircle() {
        mProgressCircle.show();
    }

    protected void dismissProgressCircle() {
        mProgressCircle.dismiss();
    }

    public void onClickCloseButton(View view) {
        this.finish();
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews() throws Exception;
}
