package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The edition request failed; carries the failure message.
 */
public class EditionRequestFailedEvent {

    /**
     * The message of the failed request, as given by the sender.
     */
    public final String mMessage;

    public EditionRequestFailedEvent(String message) {
        mMessage = message;
    }
}
