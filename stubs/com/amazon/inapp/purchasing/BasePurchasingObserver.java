/*
 * Stand-in for com.amazon.inapp.purchasing.BasePurchasingObserver (Amazon In-App Purchasing API v1,
 * not available here): an observer whose callbacks do nothing until overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {

    /**
     * @param context the app context, which the stand-in does not need
     */
    public BasePurchasingObserver(Context context) {
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
