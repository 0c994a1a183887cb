/*
 * Stand-in for com.amazon.inapp.purchasing.ItemDataResponse (Amazon In-App Purchasing API v1, not
 * available here): the answer to PurchasingManager.initiateItemDataRequest.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final ItemDataRequestStatus itemDataRequestStatus;
    private final Map<String, Item> itemData;

    public ItemDataResponse(String requestId, ItemDataRequestStatus itemDataRequestStatus, Map<String, Item> itemData) {
        this.requestId = requestId;
        this.itemDataRequestStatus = itemDataRequestStatus;
        this.itemData = itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return itemDataRequestStatus;
    }

    /**
     * @return the items by SKU
     */
    public Map<String, Item> getItemData() {
        return itemData;
    }
}
