/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingManager (Amazon In-App Purchasing API v1, not
 * available here). A billing stand-in that answers "unpaid": every purchase FAILS and nothing is
 * owned. Only a test's own call (setPurchasesSucceedForTest) makes purchases succeed. Item data is
 * answered for every requested SKU, so the app can offer them. Answers reach the registered
 * observer on the main thread, like the store's.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final String STANDIN_PRICE = "0.99";

    private static PurchasingObserver sObserver;
    private static boolean sIsPurchaseSucceedingForTest;
    private static final Set<Receipt> sReceiptsForTest = new HashSet<Receipt>();

    private PurchasingManager() {
    }

    public static void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
    }

    /**
     * For tests only: purchases started after this call succeed and are then owned.
     */
    public static synchronized void setPurchasesSucceedForTest(boolean isSucceeding) {
        sIsPurchaseSucceedingForTest = isSucceeding;
        if (!isSucceeding) {
            sReceiptsForTest.clear();
        }
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = createRequestId();
        final Map<String, Item> itemData = new HashMap<String, Item>();
        for (String sku : skus) {
            itemData.put(sku, new Item(sku, STANDIN_PRICE, sku));
        }
        postToObserver(new Runnable() {
            @Override
            public void run() {
                sObserver.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, itemData));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = createRequestId();
        // No purchase screen opens here, unlike the Amazon store, where the user confirms before
        // an answer comes.
        final PurchaseResponse response = createPurchaseResponse(requestId, sku);
        postToObserver(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    private static synchronized PurchaseResponse createPurchaseResponse(String requestId, String sku) {
        if (!sIsPurchaseSucceedingForTest) {
            return new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }
        Receipt receipt = new Receipt(sku, "standin-token-" + UUID.randomUUID());
        sReceiptsForTest.add(receipt);
        return new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = createRequestId();
        final Set<Receipt> receipts = getReceiptsForTest();
        postToObserver(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, offset, false));
            }
        });
        return requestId;
    }

    private static synchronized Set<Receipt> getReceiptsForTest() {
        return new HashSet<Receipt>(sReceiptsForTest);
    }

    private static String createRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Without a registered observer the answer is dropped, as the store drops it.
     */
    private static void postToObserver(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sObserver != null) {
                    answer.run();
                }
            }
        });
    }
}
