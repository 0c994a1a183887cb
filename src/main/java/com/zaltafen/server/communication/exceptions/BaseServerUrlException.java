package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when the base server URL, and so every URL derived from it, is not set.
 */
public class BaseServerUrlException extends Exception {

    /**
     * Also thrown when setBaseServerUrl is given a null or empty URL.
     */
    public BaseServerUrlException(String message) {
        super(message);
    }
}
