/*
 * Front end over a bound DownloadService. The constructor binds the service through the
 * application context. Once the binding is connected, the manager hands the service its message
 * handler and may resume pending edition downloads on a background task. Until that callback
 * arrives, and again after a disconnect, mDownloadService is null, so each public method that uses
 * it checks for null first and does nothing or returns false or an empty list. A shared instance
 * is created by instantiate() and fetched by getInstance(), which throws unless instantiate() ran
 * first.
 */
package com.zaltafen.pmx_client.utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all downloads. Send edition updates via the Application
 * service to allow downloading even though no activity is shown.
 * Singleton.
 */
public class DownloadManager {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. It can also be replaced
     * directly through setDownloadService.
     */
    private DownloadService mDownloadService;
    /**
     * Created once per manager and handed to each service instance on connect, so events from the
     * service reach the event bus through it.
     */
    private DownloadMessageHandler mHandler = new DownloadMessageHandler();
    private ServiceConnection mServiceConnection;

    private static DownloadManager mInstance;


    // Singleton

    public static void instantiate() {
        // Each call builds a new manager and so starts a new service binding, replacing the
        // previous instance.
        mInstance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("You need to instantiate the DownloadManager" +
                    " first - call DownloadManager.instantiate()");
        }

        return mInstance;
    }


    /**
     * Binding starts here, so PMXApplication.getInstance() must already return the application
     * when the manager is built.
     */
    public DownloadManager() {
        setUpServiceConnection();
    }

    private void setUpServiceConnection() {
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the reference is cleared, so the null-checked methods become no-ops until
                // the service connects again.
                mDownloadService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) iBinder;
                // The cast assumes the bound service returns its DownloadServiceBinder.
                mDownloadService = binder.getService();
                // The handler is set before downloads resume, so their progress events are
                // delivered.
                mDownloadService.setMessageHandler(mHandler);

                handleExecuteEditionDownloadsAsync();
            }
        };

        bindDownloadService();
    }

    private void bindDownloadService() {
        Context context = PMXApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, DownloadService.class);
        // Binding is asynchronous: BIND_AUTO_CREATE creates the service if needed, and the result
        // arrives later in onServiceConnected.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void handleExecuteEditionDownloadsAsync() {
        if (shouldExecuteRemainingDownloads()) {
            executeRemainingEditionDownloadsAsync();
        }
    }

    private boolean shouldExecuteRemainingDownloads() {
        // All three must hold. With a network, no edition downloads in progress and downloads
        // allowed, the remaining downloads resume; if any one fails, nothing starts.
        return NetworkHelper.isNetworkAvailable() && !mDownloadService.areEditionDownloadsInProgress() && isDownloadAllowed();
    }

    public boolean isDownloadAllowed() {
        // On Wi-Fi this is always true. Off Wi-Fi it is true only when the wifi-only preference is
        // off, so mobile data with that preference set gives false.
        return NetworkHelper.isConnectedToWifi() || !PreferencesHelper.isDownloadOnlyViaWifi();
    }

    private void executeRemainingEditionDownloadsAsync() {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Order matters: persisting is switched off first, then the remaining editions are
                // initialised, then their downloads are handled, all off the calling thread.
                mDownloadService.setPersistingEnabled(false);
                mDownloadService.initRemainingEditionDownloads();
                mDownloadService.handleDownloadOfInitializedEditions();
                return null;
            }
        });
    }

    public void startEditionDownloadAsyncIfNetwork(Cover cover) {
        if (NetworkHelper.isNetworkAvailable()) {
            startEditionDownloadAsync(cover);
        } else {
            // Without a network no download starts, but the edition id is still passed to the
            // service as the active one.
            setActiveEditionId(cover);
        }
    }

    private void setActiveEditionId(Cover cover) {
        if (mDownloadService != null) {
            mDownloadService.setActiveEditionId(cover.mEditionId);
        }
    }

    private void startEditionDownloadAsync(Cover cover) {
        if (mDownloadService != null) {
            mDownloadService.startEditionDownloadAsync(cover);
        }
    }

    public boolean isDownloadRunning(long editionId) {
        // Returns false when no service is bound, the same answer as for a download that is not
        // running.
        return mDownloadService != null && mDownloadService.isDownloadRunning(editionId);
    }

    public boolean isDownloadInQueue(long editionId) {
        return mDownloadService != null && mDownloadService.isDownloadInQueue(editionId);
    }

    public void setPageToHighPriority(long pageId) {
        if (mDownloadService != null) {
            mDownloadService.setPageCallableToHighPriority(pageId);
        }
    }

    public void downloadSeperatePageAsync(final Page page) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                downloadSeperatePage(page);
                return null;
            }
        });
    }

    private void downloadSeperatePage(Page page) {
        if (mDownloadService != null) {
            mDownloadService.downloadSeparatePage(page);
        }
    }

    public void downloadSeparateWidgetAsync(final Widget widget, final DownloadListener listener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                downloadSeparateWidget(widget);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs once the background step returns, so the listener is called
                // even if no service was bound and nothing was downloaded.
                super.onPostExecute(result);

                if (listener != null) {
                    listener.onWidgetDownloaded(widget);
                }
            }
        });
    }

    public void cancelEditionDownload(long editionId) {
        if (mDownloadService != null) {
            mDownloadService.cancelEditionDownload(editionId);
        }
    }

    private void downloadSeparateWidget(Widget widget) {
        if (mDownloadService != null) {
            mDownloadService.downloadSeparateWidget(widget);
        }
    }

    public void cancelEditionUpdaterIfRunning() {
        if (mDownloadService != null) {
            mDownloadService.cancelEditionUpdaterIfRunning();
        }
    }

    public void handleInternetReconnection() {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (mDownloadService != null) {
                    mDownloadService.handleInternetReconnection();
                }

                return null;
            }
        });
    }

    public void setPersistingEnabled(boolean isPersistingEnabled) {
        if (mDownloadService != null) {
            mDownloadService.setPersistingEnabled(isPersistingEnabled);
        }
    }

    public List<Long> getDownloadingEditionIds() {
        // Returns a fresh empty list when unbound, so callers never receive null.
        return mDownloadService != null ? mDownloadService.getDownloadingEditionIds() : new ArrayList<Long>();
    }

    public boolean isEditionUpdaterRunning() {
        return mDownloadService != null && mDownloadService.isEditionUpdaterRunning();
    }

    public void setDownloadService(DownloadService service) {
        // Bypasses the connection callback, so the message handler is not set on this service and
        // pending downloads are not resumed.
        mDownloadService = service;
    }
}
