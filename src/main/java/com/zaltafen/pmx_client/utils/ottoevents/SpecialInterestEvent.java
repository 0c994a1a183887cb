package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A special interest was tapped; its URI opens in the external or the internal browser.
 */
public class SpecialInterestEvent {

    /**
     * Picks the browser for mUri; the URI itself is kept unparsed and unchecked.
     */
    public final boolean mIsExternalLink;

    public final String mUri;

    public SpecialInterestEvent(boolean isExternalLink, String uri) {
        mIsExternalLink = isExternalLink;
        mUri = uri;
    }
}
