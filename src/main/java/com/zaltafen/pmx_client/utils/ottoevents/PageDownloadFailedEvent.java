package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * A page image could not be downloaded.
 */
public class PageDownloadFailedEvent extends DownloadEvent {

    /**
     * The callable gives the edition and page of the failed download.
     */
    public PageDownloadFailedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
