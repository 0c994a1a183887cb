package com.zaltafen.pmx_client.exceptions.json;

/**
 * Thrown when a HAL link the client needs is missing; the message names the link.
 */
public class LinkNotInJsonException extends DataNotInJsonException {

    /**
     * As a subclass, it is also caught by handlers of DataNotInJsonException.
     */
    public LinkNotInJsonException(String name) {
        super(name);
    }
}
