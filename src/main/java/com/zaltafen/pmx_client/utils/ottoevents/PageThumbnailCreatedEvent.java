package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * The thumbnail of a page was stored.
 */
public class PageThumbnailCreatedEvent extends DownloadEvent {

    /**
     * The callable gives the edition and page of the stored thumbnail.
     */
    public PageThumbnailCreatedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
