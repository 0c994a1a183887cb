package com.zaltafen.pmx_client.exceptions;

import com.zaltafen.pmx_client.models.edition.Page;

/**
 * Thrown when no bookmark exists for a page or a bookmark id.
 */
public class BookmarkNotFoundException extends Exception {

    public BookmarkNotFoundException() {
    }

    /**
     * The message carries the page id; page must not be null.
     */
    public BookmarkNotFoundException(Page page) {
        super("No bookmark found for page with id: " + page.mId);
    }
}
