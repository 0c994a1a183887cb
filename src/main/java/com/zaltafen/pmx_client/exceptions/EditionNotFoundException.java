package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when an edition is not stored in the database or cannot be resolved.
 */
public class EditionNotFoundException extends Exception {

    public EditionNotFoundException() {
    }

    public EditionNotFoundException(long editionId) {
        super("No edition found with id: " + editionId);
    }
}
