package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A page thumbnail of the reader toolbar was tapped.
 */
public class ToolbarPageClickedEvent {

    /**
     * Index of the tapped thumbnail's page, stored without any range check.
     */
    public final int mPageIndex;

    public ToolbarPageClickedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
