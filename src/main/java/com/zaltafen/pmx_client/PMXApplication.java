/*
 * Sets up process-wide services when the app process starts and keeps a few of them in static
 * fields for the rest of the code. onCreate stores the instance and creates the helper singletons.
 * It then builds the image loader and configures the server client from branding and saved
 * preferences. Next it sets the alarm, listens for connectivity changes and logs an app-open
 * analytics event. Outside development builds it also installs the crash handler. The static
 * getters return null until onCreate has run.
 */
package com.zaltafen.pmx_client;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkChangeReceiver;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.alarm.AlarmReceiver;
import com.zaltafen.pmx_client.utils.crashreport.ExceptionHandler;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.BitmapLruCache;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;

public class PMXApplication extends Application {

    private static final String LOG_TAG = PMXApplication.class.getSimpleName();

    /**
     * Set once in initImageLoader and shared across the app; null before onCreate.
     */
    private static ImageLoader mImageLoader;
    /**
     * Filled on the first call to getDisplayMetrics and reused afterwards.
     */
    private static DisplayMetrics mDisplayMetrics;
    private static Application mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        Toaster.instantiate(this);
        DatabaseAdapter.getInstance();
        DownloadManager.instantiate();
        // Branding is instantiated ahead of every later step in onCreate that queries it.
        Branding.instantiate(this);
        PreferencesHelper.instantiate();
        initImageLoader();
        initServerCommunication();
        AlarmReceiver.setAlarm(this);
        // The receiver is registered on the application context and never unregistered here, so it
        // listens for the life of the process.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initFlurry();
        handleExceptionHandler();
    }

    private void initImageLoader() {
        RequestQueue reqQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(reqQueue, new BitmapLruCache());
    }

    private void initServerCommunication() {
        // The base URL is set before ServerHelper is created; if the branding base_url is
        // rejected, the exception is only logged and setup carries on with the remaining steps.
        trySetBaseServerUrl();
        ServerHelper.instantiate(this);
        handleAmazonSpecificUserAgent();
        // The saved auth token is handed to the server client at startup, so requests made before
        // any login can already carry it.
        ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
        ServerHelper.setIsPreviewApp(Branding.isDebug());
        DebugLogger.setIsInDebugMode(Branding.isDebugLoggingEnabled());
    }

    private void handleAmazonSpecificUserAgent() {
        if (Branding.isAmazonAppStore()) {
            ServerHelper.setAmazonSpecificUserAgent(this);
        }
    }

    private void trySetBaseServerUrl() {
        try {
            ServerUrlHolder.setBaseServerUrl(Branding.getString("base_url"));
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: trySetBaseServerUrl :: " + e.getMessage(), e);
        }
    }

    private void initFlurry() {
        // A session is opened only to log the app-open event and is closed again at once.
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
        FlurryAgent.setContinueSessionMillis(5 * DateUtils.MINUTE_IN_MILLIS); // 5 minutes timeout
        FlurryHelper.logEvent("open_application");
        FlurryAgent.onEndSession(this);
    }

    private void handleExceptionHandler() {
        // Crash reporting is installed for every build except those Branding marks as development
        // apps.
        if (!Branding.isDevelopmentApp()) {
            ExceptionHandler.register();
        }
    }

    /**
     * Reads the metrics from the application resources on the first call and returns that same
     * object afterwards; it relies on onCreate having stored the instance first.
     */
    public static DisplayMetrics getDisplayMetrics() {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = getInstance().getResources().getDisplayMetrics();
        }
        return mDisplayMetrics;
    }

    public static Context getInstance() {
        return mApplication;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
