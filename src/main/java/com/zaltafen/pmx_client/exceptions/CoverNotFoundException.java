package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a cover is not stored in the database.
 */
public class CoverNotFoundException extends Exception {

    public CoverNotFoundException() {
    }

    public CoverNotFoundException(long editionId) {
        super("No cover found with edition id: " + editionId);
    }
}
