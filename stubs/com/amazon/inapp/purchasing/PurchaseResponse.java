/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseResponse (Amazon In-App Purchasing API v1, not
 * available here): the answer to PurchasingManager.initiatePurchaseRequest. The app sends it to its
 * server as Gson JSON, so the field names are the JSON names.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final PurchaseRequestStatus purchaseRequestStatus;
    private final Receipt receipt;

    public PurchaseResponse(String requestId, PurchaseRequestStatus purchaseRequestStatus, Receipt receipt) {
        this.requestId = requestId;
        this.purchaseRequestStatus = purchaseRequestStatus;
        this.receipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return purchaseRequestStatus;
    }
}
