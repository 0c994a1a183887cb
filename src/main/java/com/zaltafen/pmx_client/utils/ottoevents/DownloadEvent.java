package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * Base of the events about one downloaded file of an edition, a page or a widget, told by the
 * callable that downloaded it.
 */
public class DownloadEvent {

    private final DownloadCallable mDownloadCallable;

    public DownloadEvent(DownloadCallable downloadCallable) {
        mDownloadCallable = downloadCallable;
    }

    /**
     * Delegates to the callable, which throws when the edition or page cannot be found.
     */
    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        return mDownloadCallable.getEditionId();
    }

    /**
     * The id of the downloaded page; meaningful for page events.
     */
    public long getPageId() {
        // Same value as getWidgetId: both return the callable's file id, so the event type decides
        // its meaning.
        return mDownloadCallable.getFileId();
    }

    /**
     * The id of the downloaded widget; meaningful for widget events.
     */
    public long getWidgetId() {
        return mDownloadCallable.getFileId();
    }
}
