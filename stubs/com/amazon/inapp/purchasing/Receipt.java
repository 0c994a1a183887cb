/*
 * Stand-in for com.amazon.inapp.purchasing.Receipt (Amazon In-App Purchasing API v1, not available
 * here): the proof of one purchase, sent on to the app's server.
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String sku;
    private final String purchaseToken;

    public Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }
}
