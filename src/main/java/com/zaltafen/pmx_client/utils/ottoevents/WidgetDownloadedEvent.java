/*
 * Bus event for a widget file that was downloaded, handing its DownloadCallable to the
 * DownloadEvent superclass unchanged.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * A widget file was downloaded.
 */
public class WidgetDownloadedEvent extends DownloadEvent {

    public WidgetDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
