package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no auth token of the previous app version is stored.
 */
public class OldAuthTokenNotAvailableException extends Exception {

    public OldAuthTokenNotAvailableException() {
    }
}
