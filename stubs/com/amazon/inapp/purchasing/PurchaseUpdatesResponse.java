/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse (Amazon In-App Purchasing API
 * v1, not available here): the answer to PurchasingManager.initiatePurchaseUpdatesRequest, listing
 * what the user owns. The app sends it to its server as Gson JSON, so the field names are the JSON
 * names.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus purchaseUpdatesRequestStatus;
    private final Set<Receipt> receipts;
    private final Offset offset;
    private final boolean isMore;

    public PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus purchaseUpdatesRequestStatus, Set<Receipt> receipts, Offset offset, boolean isMore) {
        this.requestId = requestId;
        this.purchaseUpdatesRequestStatus = purchaseUpdatesRequestStatus;
        this.receipts = receipts;
        this.offset = offset;
        this.isMore = isMore;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return purchaseUpdatesRequestStatus;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
