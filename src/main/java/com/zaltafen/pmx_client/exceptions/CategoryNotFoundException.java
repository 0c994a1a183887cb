package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a category is not stored in the database.
 */
public class CategoryNotFoundException extends Exception {

    public CategoryNotFoundException(long categoryId) {
        super("No category found with id: " + categoryId);
    }
}
