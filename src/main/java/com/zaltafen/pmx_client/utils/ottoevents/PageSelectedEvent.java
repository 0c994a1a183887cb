package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The reader shows another page.
 */
public class PageSelectedEvent {

    /**
     * Index of the page now shown, not a page id.
     */
    public final int mPageIndex;

    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
