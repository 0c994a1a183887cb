package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown inside a download when it was cancelled while running.
 */
public class CancellationException extends Exception {

    /**
     * Checked, and not java.util.concurrent.CancellationException; imports must pick the right
     * one.
     */
    public CancellationException() {
        super("The download was cancelled");
    }
}
