/*
 * Stand-in for com.amazon.inapp.purchasing.Item (Amazon In-App Purchasing API v1, not available
 * here): the store data of one SKU.
 */
package com.amazon.inapp.purchasing;

public class Item {

    private final String sku;
    private final String price;
    private final String title;

    public Item(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }
}
