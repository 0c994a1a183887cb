/*
 * Runs in-app purchases and restores through a GoogleIabServiceHelper, which is created and
 * connected in initInAppBilling and used by every later step. A cover or subscription purchase is
 * checked and handed to that helper. When the purchase activity returns,
 * handlePurchaseIntentIfNeeded takes the receipt from the result intent and sends it to the server
 * endpoint that matches mPurchaseType, which the base class set when the purchase began. A restore
 * gathers the owned cover and subscription records, parses each into a GoogleReceipt and sends
 * them all in one request, and the base class listeners report the outcome.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.ArrayList;
import java.util.List;

public class GoogleInAppBillingHelper extends InAppBillingHelper {

    /**
     * Key read from each subscription-details JSON string to get its product id.
     */
    public static final String JSON_KEY_GOOGLE_PRODUCT_ID = "productId";
    private static final String LOG_TAG = GoogleInAppBillingHelper.class.getSimpleName();
    /**
     * Created only in initInAppBilling and null until then, which is why isServiceConnected and
     * isValidPurchaseIntent check it.
     */
    private GoogleIabServiceHelper mGoogleIabHelper;

    public GoogleInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {
        mGoogleIabHelper = new GoogleIabServiceHelper(mContext);
        mGoogleIabHelper.setUpServiceConnection();
    }

    /**
     * Called by InAppBillingHelper.getInstance on every access, so a dropped connection is set up
     * again when the helper is next used. It does nothing before initInAppBilling has run or while
     * the service is still connected.
     */
    public void checkServiceConnection() {
        if (mGoogleIabHelper != null && !mGoogleIabHelper.isServiceConnected()) {
            mGoogleIabHelper.setUpServiceConnection();
        }
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // The empty-id check runs first, so a cover with no Google product id reports an invalid
        // product even when billing is not ready.
        if (TextUtils.isEmpty(cover.mGoogleProductId)) {
            showToast(R.string.toast_product_invalid);
        }
        else if (!mGoogleIabHelper.isReady()) {
            showToast(R.string.toast_no_iab_support);
        }
        else {
            mGoogleIabHelper.purchaseCover(activity, cover.mGoogleProductId);
        }
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        if (TextUtils.isEmpty(subscriptionType.mGoogleProductId)) {
            showToast(R.string.toast_product_invalid);
        }
        else if (!mGoogleIabHelper.isReady()) {
            showToast(R.string.toast_no_iab_support);
        }
        else {
            mGoogleIabHelper.purchaseSubscription(activity, subscriptionType.mGoogleProductId);
        }
    }

    /**
     * Takes any activity result. Results from a non-Google-store build, results other than
     * RESULT_OK (a cancelled purchase, for example), and intents the service helper does not
     * accept are ignored.
     */
    public void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent) throws ApiNotInitializedException {
        if (Branding.isGoogleAppStore() && isValidPurchaseIntent(requestCode, resultCode, intent)) {
            sendGoogleReceiptToServer(mGoogleIabHelper.getPurchaseReceipt(intent));
        }
    }

    private boolean isValidPurchaseIntent(int requestCode, int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK &&
                mGoogleIabHelper != null &&
                mGoogleIabHelper.isValidPurchaseIntent(requestCode, intent);
    }

    private void sendGoogleReceiptToServer(String purchaseData) throws ApiNotInitializedException {
        // mPurchaseType is set by purchaseCoverIfNetwork or purchaseSubscriptionIfNetwork on this
        // instance, so it reflects the most recently started purchase. Any value other than COVER,
        // including null, goes to the subscription endpoint.
        if (mPurchaseType == PurchaseType.COVER) {
            ServerHelper.sendGoogleCoverReceiptToServer(purchaseData, createPurchaseRequestListener(purchaseData));
        }
        else {
            ServerHelper.sendGoogleSubscriptionReceiptToServer(purchaseData, createPurchaseRequestListener(purchaseData));
        }
    }

    @Override
    public List<String> getValidSubscriptionIds(List<SubscriptionType> subscriptionTypes) {
        // Subscription types without a Google id are filtered out before the query. The ids
        // returned are taken from the details the service helper gives back, not from the types
        // passed in.
        List<String> availableSubscriptionData = mGoogleIabHelper.getSubscriptionDetails(getGoogleProductIdsOfSubscriptionTypes(subscriptionTypes));
        return getSubscriptionIdsOfSubscriptionDetails(availableSubscriptionData);
    }

    private ArrayList<String> getGoogleProductIdsOfSubscriptionTypes(List<SubscriptionType> subscriptionTypes) {
        ArrayList<String> ids = new ArrayList<String>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (!TextUtils.isEmpty(subscriptionType.mGoogleProductId)) {
                ids.add(subscriptionType.mGoogleProductId);
            }
        }
        return ids;
    }

    private List<String> getSubscriptionIdsOfSubscriptionDetails(List<String> subscriptionDetails) {
        List<String> productIds = new ArrayList<String>();
        // Each detail string is parsed on its own. For a product id sub_a, toString gives the
        // quoted JSON text "sub_a", and the replace removes the quote marks to leave sub_a.
        for (String detail : subscriptionDetails) {
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(detail).getAsJsonObject();
            JsonElement productId = object.get(JSON_KEY_GOOGLE_PRODUCT_ID);
            productIds.add(productId.toString().replace("\"", ""));
        }
        return productIds;
    }

    @Override
    public void handleRestorePurchases() {
        List<GoogleReceipt> receipts = getGooglePurchaseReceipts();
        // An empty list results both when nothing is owned and when the billing service is not
        // ready, so both cases end in the nothing-to-restore toast.
        if (receipts.size() > 0) {
            sendRestoreRequest(receipts);
        }
        else {
            Toaster.toastLong(R.string.toast_nothing_to_restore);
        }
    }

    private List<GoogleReceipt> getGooglePurchaseReceipts() {
        List<GoogleReceipt> receipts = new ArrayList<GoogleReceipt>();
        // When the service is not ready, no records are read and the empty list is returned.
        if (mGoogleIabHelper.isReady()) {
            List<String> purchasedCoversData = mGoogleIabHelper.getPurchasedCoversData();
            List<String> purchasedSubscriptionsData = mGoogleIabHelper.getPurchasedSubscriptionsData();

            receipts.addAll(getGooglePurchaseReceipts(purchasedCoversData));
            receipts.addAll(getGooglePurchaseReceipts(purchasedSubscriptionsData));
        }
        return receipts;
    }

    private List<GoogleReceipt> getGooglePurchaseReceipts(List<String> purchasesData) {
        List<GoogleReceipt> receipts = new ArrayList<GoogleReceipt>();
        for(int i = 0; i < purchasesData.size(); i++) {
            String purchaseData = purchasesData.get(i);
            tryAddGoogleReceipt(receipts, purchaseData);
        }
        return receipts;
    }

    /**
     * A record that fails to parse is logged and skipped, so it drops only itself. For example,
     * three records with one malformed give two receipts.
     */
    private void tryAddGoogleReceipt(List<GoogleReceipt> receipts, String purchaseData) {
        try {
            addGoogleReceipt(receipts, purchaseData);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddGoogleReceipt ::", e);
        }
    }

    private void addGoogleReceipt(List<GoogleReceipt> receipts, String purchaseData) throws Exception {
        GoogleReceipt receipt = GsonHelper.parseGoogleReceiptFromJson(purchaseData);
        receipts.add(receipt);
    }

    private void sendRestoreRequest(List<GoogleReceipt> receipts) {
        // All receipts go into one JSON payload, so the restore is a single request. An
        // ApiNotInitializedException is shown as a toast instead of being thrown.
        String receiptsAsJson = GsonHelper.parsePurchaseReceiptsToJson(new ArrayList<GoogleReceipt>(receipts));
        try {
            ServerHelper.sendGoogleRestoreRequest(receiptsAsJson, createRestoreRequestListener());
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    @Override
    public boolean isServiceConnected() {
        // True only while the static singleton is set and this instance's service helper exists
        // and reports a connection.
        return super.isServiceConnected() && mGoogleIabHelper != null && mGoogleIabHelper.isServiceConnected();
    }

    @Override
    public void unbindServices() {
        // The shared singleton is cleared first, so the next getInstance builds and connects a new
        // helper instead of reusing this one.
        super.unbindServices();
        mGoogleIabHelper.unbindServiceConnection();
    }

}
