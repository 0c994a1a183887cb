/*
 * Stand-in for com.facebook.FacebookException (Facebook SDK, sign-in and sharing; not available
 * here): the error the app's Facebook sharing throws when it cannot post.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
