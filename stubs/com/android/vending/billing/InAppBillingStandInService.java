/*
 * Stand-in for the Google Play In-app Billing v3 service (normally bound in the Play Store app, not
 * available here). A billing stand-in that answers "unpaid": the purchase flow it hands out
 * (InAppBillingStandInActivity) ends as cancelled by the user, and nothing is owned. Only a test's
 * own call (setPurchasesSucceedForTest) makes purchases succeed. SKU details are answered for every
 * requested SKU, so the app can offer them.
 * Registered in the manifest with the intent filter action
 * "com.android.vending.billing.InAppBillingService.BIND".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStandInService extends Service {

    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String EXTRA_PACKAGE_NAME = "package_name";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";

    private static final String STANDIN_PRICE = "0.99";

    private static boolean sIsPurchaseSucceedingForTest;
    /** Purchase data JSON of the purchases made for tests, by SKU, per item type. */
    private static final Map<String, Map<String, String>> sOwnedForTest = new HashMap<String, Map<String, String>>();

    /**
     * For tests only: purchase flows started after this call succeed and their items are then owned.
     */
    public static synchronized void setPurchasesSucceedForTest(boolean isSucceeding) {
        sIsPurchaseSucceedingForTest = isSucceeding;
        if (!isSucceeding) {
            sOwnedForTest.clear();
        }
    }

    /**
     * @return the purchase data JSON, or null when the purchase is not made (always, unless a test
     * asked otherwise)
     */
    static synchronized String completePurchase(String packageName, String sku, String type, String developerPayload) {
        if (!sIsPurchaseSucceedingForTest) {
            return null;
        }
        JsonObject purchase = new JsonObject();
        purchase.addProperty("orderId", "standin-order-" + UUID.randomUUID());
        purchase.addProperty("packageName", packageName);
        purchase.addProperty("productId", sku);
        purchase.addProperty("purchaseTime", System.currentTimeMillis());
        purchase.addProperty("purchaseState", 0);
        purchase.addProperty("developerPayload", developerPayload);
        purchase.addProperty("purchaseToken", "standin-token-" + UUID.randomUUID());
        String purchaseData = purchase.toString();
        getOwned(type).put(sku, purchaseData);
        return purchaseData;
    }

    private static Map<String, String> getOwned(String type) {
        if (!sOwnedForTest.containsKey(type)) {
            sOwnedForTest.put(type, new HashMap<String, String>());
        }
        return sOwnedForTest.get(type);
    }

    private static synchronized Bundle createPurchasesBundle(String type) {
        Map<String, String> owned = getOwned(type);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); i++) {
            signatures.add("");
        }
        Bundle purchases = createResponse(RESULT_OK);
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return purchases;
    }

    private static Bundle createResponse(int responseCode) {
        Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, responseCode);
        return response;
    }

    private static boolean isSupported(int apiVersion, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return isSupported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(createSkuDetails(sku, type));
            }
            Bundle response = createResponse(RESULT_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!isSupported(apiVersion, type)) {
                return createResponse(RESULT_BILLING_UNAVAILABLE);
            }
            Intent flow = new Intent(InAppBillingStandInService.this, InAppBillingStandInActivity.class)
                    .putExtra(EXTRA_PACKAGE_NAME, packageName)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
            PendingIntent buyIntent = PendingIntent.getActivity(InAppBillingStandInService.this, 0, flow,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Bundle response = createResponse(RESULT_OK);
            response.putParcelable("BUY_INTENT", buyIntent);
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return createPurchasesBundle(type);
        }
    };

    private static String createSkuDetails(String sku, String type) {
        JsonObject details = new JsonObject();
        details.addProperty("productId", sku);
        details.addProperty("type", type);
        details.addProperty("price", STANDIN_PRICE);
        details.addProperty("title", sku);
        details.addProperty("description", "");
        return details.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
