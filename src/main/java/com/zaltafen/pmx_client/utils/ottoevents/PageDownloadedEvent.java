/*
 * Event posted with the callable that downloaded a page, so subscribers can read the edition and
 * page ids.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * A page image was downloaded.
 */
public class PageDownloadedEvent extends DownloadEvent {

    public PageDownloadedEvent(DownloadCallable downloadCallable) {
        super(downloadCallable);
    }
}
