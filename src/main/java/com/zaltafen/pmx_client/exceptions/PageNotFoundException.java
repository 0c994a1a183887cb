package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a page is not stored or not linked; the long constructor takes a page id or index.
 */
public class PageNotFoundException extends Exception {

    public PageNotFoundException() {
    }

    /**
     * The message cannot tell whether the value is an id or an index.
     */
    public PageNotFoundException(long pageIdOrIndex) {
        super("No page found with id or index: " + pageIdOrIndex);
    }

    public PageNotFoundException(String message) {
        super(message);
    }
}
