/*
 * Stand-in for com.amazon.inapp.purchasing.Offset (Amazon In-App Purchasing API v1, not available
 * here): where a purchase updates request starts.
 */
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String offset;

    private Offset(String offset) {
        this.offset = offset;
    }
}
