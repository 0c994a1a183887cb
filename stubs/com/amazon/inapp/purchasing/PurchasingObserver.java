/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingObserver (Amazon In-App Purchasing API v1, not
 * available here): the callbacks the app receives; only the ones the app uses.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onItemDataResponse(ItemDataResponse itemDataResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
