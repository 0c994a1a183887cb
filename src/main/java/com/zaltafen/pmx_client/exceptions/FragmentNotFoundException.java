package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when the current fragment is not of the requested class.
 */
public class FragmentNotFoundException extends Exception {

    public FragmentNotFoundException(Class<?> fragmentClass) {
        // fragmentClass must not be null; the message gives its simple name.
        super("Current fragment is not a " + fragmentClass.getSimpleName());
    }
}
