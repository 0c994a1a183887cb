package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A bookmark of the reader toolbar was tapped; carries its page index.
 */
public class ToolbarBookmarkItemClickEvent {

    /**
     * Page index as the toolbar gave it; no range check happens here.
     */
    public final int mPageIndex;

    public ToolbarBookmarkItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
