package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when a URL that comes from the profile or the user is asked for before it was received.
 */
public class ApiNotInitializedException extends Exception {

    /**
     * Also thrown when setApiUrls gets null, and for a single empty URL.
     */
    public ApiNotInitializedException(String message) {
        super(message);
    }
}
