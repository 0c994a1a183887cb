package com.zaltafen.pmx_client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

/**
 * Tells the app that the connection changed: the covers show their download states again, and
 * downloads that waited for a network, or for wifi, go on.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posted on every broadcast, whatever the new state, so the covers redraw even when the
        // connection was lost.
        EventBusProvider.getInstance().post(new NetworkChangedEvent());
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Downloads resume only when a network is connected and downloads are allowed.
        if (NetworkHelper.isNetworkAvailable() && downloadManager.isDownloadAllowed()) {
            downloadManager.handleInternetReconnection();
        }
    }
}
