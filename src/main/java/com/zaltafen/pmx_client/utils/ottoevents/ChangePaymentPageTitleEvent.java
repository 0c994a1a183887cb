package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Sets the title of the payment page to a string resource.
 */
public class ChangePaymentPageTitleEvent {

    /**
     * A string resource id, not the title text itself.
     */
    public final int mPageTitleId;

    public ChangePaymentPageTitleEvent(int pageTitleId) {
        mPageTitleId = pageTitleId;
    }
}
