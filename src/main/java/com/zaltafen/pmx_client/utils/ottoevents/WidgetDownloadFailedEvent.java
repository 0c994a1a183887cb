package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * A widget file could not be downloaded.
 */
public class WidgetDownloadFailedEvent extends DownloadEvent {

    /**
     * Built from the callable whose download failed, so subscribers can tell which file it was.
     */
    public WidgetDownloadFailedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
