/*
 * Wraps the Google Play In-app Billing v3 AIDL service for the app. setUpServiceConnection binds
 * the service. The connection callback stores the binder in a static field and checks billing
 * support, and isReady needs both to be set. A purchase asks the service for a buy intent and
 * starts it for a result. The caller then passes the returned Intent to isValidPurchaseIntent and
 * getPurchaseReceipt. Failures to start a purchase go out as PurchaseFailedEvent on the app's
 * event bus. The query methods read SKU details and owned purchases, and the purchase query
 * follows continuation tokens page by page. The connection state is static, so
 * unbindServiceConnection on one instance clears it for all of them.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.utils.EventBusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play In-app Billing v3 service: binds it, starts purchase flows, reads their
 * results and queries SKU details and owned purchases.
 */
public class GoogleIabServiceHelper {

    /**
     * Tag for the warnings and errors logged around service calls.
     */
    private static final String LOG_TAG = GoogleIabServiceHelper.class.getSimpleName();

    /**
     * Action of the billing service; setUpServiceConnection limits it to this app's package.
     */
    private static final String ACTION_BIND_BILLING_SERVICE = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Request code given to startIntentSenderForResult, and the only one isValidPurchaseIntent
     * accepts.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String DEVELOPER_PAYLOAD = "";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Fallback when no code is present, so a null bundle or a missing code never reads as OK.
     */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Bundle and Intent keys of the v3 service replies.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Used to bind and unbind the service and to supply the package name for each call.
     */
    private final Context mContext;
    // Kept for the process: a helper built after the service is bound (InAppBillingHelper builds a
    // new one after the payment-method choice and purchases at once) is ready without waiting.
    private static volatile IInAppBillingService mService;
    /**
     * Set from the support check on connect, and cleared on disconnect and unbind.
     */
    private static volatile boolean mIsBillingSupported;

    /**
     * Android runs these callbacks on the main thread after bindService succeeds.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface wraps the binder in the AIDL proxy that every later call goes through.
            mService = IInAppBillingService.Stub.asInterface(binder);
            // Support is checked for the inapp item type.
            mIsBillingSupported = tryCheckBillingSupported();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service process is gone, so both flags are cleared and isReady reports false
            // until the service connects again.
            mService = null;
            mIsBillingSupported = false;
        }
    };

    public GoogleIabServiceHelper(Context context) {
        mContext = context;
    }

    // region connection

    /**
     * The billing service answers to its bind action inside this app's package, where the
     * manifest registers it.
     */
    public void setUpServiceConnection() {
        Intent intent = new Intent(ACTION_BIND_BILLING_SERVICE);
        intent.setPackage(mContext.getPackageName());
        tryBindService(intent);
    }

    private void tryBindService(Intent intent) {
        try {
            // bindService returns false when no service matches the intent; exceptions such as a
            // SecurityException are logged instead of being thrown.
            if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                Log.w(LOG_TAG, ":: tryBindService :: billing service not found");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryBindService ::", e);
        }
    }

    private boolean tryCheckBillingSupported() {
        try {
            // The null check comes first because the connection can be lost between callbacks; any
            // code other than OK counts as unsupported.
            return mService != null && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: tryCheckBillingSupported ::", e);
            return false;
        }
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    public boolean isReady() {
        // Both parts are needed: a bound service that did not answer OK to the support check is
        // not ready.
        return isServiceConnected() && mIsBillingSupported;
    }

    public void unbindServiceConnection() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, and
            // that case is logged here.
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: unbindServiceConnection ::", e);
        }
        // Cleared even if the unbind failed, so every instance sees the service as gone.
        mService = null;
        mIsBillingSupported = false;
    }

    // endregion

    // region purchase

    public void purchaseCover(Activity activity, String sku) {
        // Covers are one-time "inapp" products.
        tryStartPurchaseFlow(activity, sku, ITEM_TYPE_INAPP);
    }

    public void purchaseSubscription(Activity activity, String sku) {
        // Subscriptions use the "subs" item type.
        tryStartPurchaseFlow(activity, sku, ITEM_TYPE_SUBS);
    }

    /**
     * The flow's result arrives in the activity's onActivityResult under PURCHASE_REQUEST_CODE. A
     * flow that cannot start counts as a failed purchase.
     */
    private void tryStartPurchaseFlow(Activity activity, String sku, String type) {
        try {
            // Catching Exception also covers the NullPointerException thrown when mService is
            // null, before a connection or after an unbind.
            startPurchaseFlow(activity, sku, type);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryStartPurchaseFlow ::", e);
            postPurchaseFailed();
        }
    }

    private void startPurchaseFlow(Activity activity, String sku, String type) throws Exception {
        // The empty developer payload goes with every buy intent request.
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, type, DEVELOPER_PAYLOAD);
        int responseCode = getResponseCode(buyIntentBundle);
        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // The empty Intent is the fill-in intent, and the three zeros leave its flags
            // unchanged.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } else {
            Log.w(LOG_TAG, ":: startPurchaseFlow :: no buy intent for " + sku + ", response " + responseCode);
            // Any code other than OK, and a null bundle, ends the flow as a failed purchase, with
            // no UI shown.
            postPurchaseFailed();
        }
    }

    private void postPurchaseFailed() {
        // The event carries no data, and bus subscribers decide how to react.
        EventBusProvider.getInstance().post(new PurchaseFailedEvent());
    }

    public boolean isValidPurchaseIntent(int requestCode, Intent intent) {
        // The checks run in order, so a null intent stops before its extras are read. The
        // activity's result code is not checked, only the RESPONSE_CODE extra and the presence of
        // purchase data.
        return requestCode == PURCHASE_REQUEST_CODE &&
                intent != null &&
                getResponseCode(intent.getExtras()) == BILLING_RESPONSE_RESULT_OK &&
                !TextUtils.isEmpty(getPurchaseReceipt(intent));
    }

    /**
     * @return the purchase data JSON of a finished purchase flow
     */
    public String getPurchaseReceipt(Intent intent) {
        // Null when the extra is missing.
        return intent.getStringExtra(INAPP_PURCHASE_DATA);
    }

    private int getResponseCode(Bundle bundle) {
        // Example: a null bundle gives 6, a bundle without RESPONSE_CODE gives 6, and a bundle
        // holding 0 gives 0 (OK).
        return (bundle == null) ? BILLING_RESPONSE_RESULT_ERROR : bundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
    }

    // endregion

    // region queries

    /**
     * @return one JSON string (with "productId") per subscription the store offers; empty when
     * the service cannot answer
     */
    public ArrayList<String> getSubscriptionDetails(ArrayList<String> productIds) {
        try {
            // Any exception, including no connection, gives an empty list instead of propagating.
            return getSkuDetails(productIds, ITEM_TYPE_SUBS);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSubscriptionDetails ::", e);
            return new ArrayList<String>();
        }
    }

    private ArrayList<String> getSkuDetails(ArrayList<String> productIds, String type) throws RemoteException {
        Bundle query = new Bundle();
        // All product ids go in one query bundle.
        query.putStringArrayList(ITEM_ID_LIST, productIds);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
        ArrayList<String> details = null;
        if (getResponseCode(skuDetails) == BILLING_RESPONSE_RESULT_OK) {
            details = skuDetails.getStringArrayList(DETAILS_LIST);
        }
        // Never null: a non-OK reply or a missing DETAILS_LIST gives an empty list.
        return (details == null) ? new ArrayList<String>() : details;
    }

    public List<String> getPurchasedCoversData() {
        return tryGetPurchasesData(ITEM_TYPE_INAPP);
    }

    public List<String> getPurchasedSubscriptionsData() {
        return tryGetPurchasesData(ITEM_TYPE_SUBS);
    }

    /**
     * On a failure the purchases read so far are kept.
     */
    private List<String> tryGetPurchasesData(String type) {
        // The list is created outside the try, so pages added before a failure are returned.
        List<String> purchasesData = new ArrayList<String>();
        try {
            addPurchasesData(purchasesData, type);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryGetPurchasesData ::", e);
        }
        return purchasesData;
    }

    /**
     * The service answers in pages; each page but the last names the next one by its continuation
     * token.
     */
    private void addPurchasesData(List<String> purchasesData, String type) throws RemoteException {
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle purchases = mService.getPurchases(API_VERSION, mContext.getPackageName(), type, continuationToken);
            if (getResponseCode(purchases) != BILLING_RESPONSE_RESULT_OK) {
                Log.w(LOG_TAG, ":: addPurchasesData :: response " + getResponseCode(purchases));
                // A non-OK page ends the query, and the pages already added stay in the list.
                return;
            }
            ArrayList<String> pageData = purchases.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            // A page without a data list adds nothing, but its continuation token is still
            // followed.
            if (pageData != null) {
                purchasesData.addAll(pageData);
            }
            continuationToken = purchases.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    // endregion
}
