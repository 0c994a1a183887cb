package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * An image of the reader toolbar was tapped; carries its page index.
 */
public class ToolbarImageItemClickEvent {

    /**
     * Page index of the tapped image, stored unchecked; subscribers range-check it.
     */
    public final int mPageIndex;

    public ToolbarImageItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
