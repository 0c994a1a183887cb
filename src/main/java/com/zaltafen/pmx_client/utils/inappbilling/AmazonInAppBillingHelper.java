/*
 * Connects the store-independent purchase flow of InAppBillingHelper to Amazon In-App Purchasing.
 * Calls into PurchasingManager return at once, and each answer comes back through the registered
 * observer, which hands it to one of the handle methods. initInAppBilling has to run before any
 * answer can reach the observer. The latest successful item data answer replaces mAvailableSkus,
 * which getValidSubscriptionIds reads. Purchase answers go to the server as a cover or a
 * subscription, depending on the inherited mPurchaseType, and purchase-update answers go to the
 * server as a restore.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store-specific billing helper for Amazon builds (Amazon In-App Purchasing v1). The store answers
 * asynchronously through the observer: item data tells which SKUs are offered, a successful
 * purchase response goes to the server as a cover or subscription, purchase updates go to the
 * server as a restore.
 */
public class AmazonInAppBillingHelper extends InAppBillingHelper {

    /**
     * Tag for the warnings logged when the store answers with a status other than SUCCESSFUL.
     */
    private static final String LOG_TAG = AmazonInAppBillingHelper.class.getSimpleName();

    /**
     * Created once per helper; PurchasingManager receives it on every initInAppBilling call.
     */
    private final AmazonPurchasingObserver mPurchasingObserver;
    /** The SKUs the store offers, from the latest item data response. */
    private volatile Set<String> mAvailableSkus = new HashSet<String>();

    public AmazonInAppBillingHelper(Context context) {
        // The superclass keeps the context and the purchase state, such as mPurchaseType, that
        // sendPurchaseResponseToServer reads later.
        super(context);
        mPurchasingObserver = new AmazonPurchasingObserver(context);
    }

    /**
     * Also called again after a covers update (CoversFragment), so the item data covers the SKUs
     * of new covers.
     */
    @Override
    public void initInAppBilling() {
        // Registered before the item data request, so the answer to that request reaches this
        // observer.
        PurchasingManager.registerObserver(mPurchasingObserver);
        // The request asks about every Amazon product id stored in the database, and
        // handleItemDataResponse replaces the offered-SKU set with the answer.
        PurchasingManager.initiateItemDataRequest(DatabaseHelper.getAllAmazonProductIds());
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // The activity goes unused, because the Amazon call needs nothing but the SKU.
        purchaseSku(cover.mAmazonProductId);
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        purchaseSku(subscriptionType.mAmazonProductId);
    }

    /**
     * An empty SKU means the product has no Amazon listing; the toast is shown and no store flow
     * starts.
     */
    private void purchaseSku(String sku) {
        // TextUtils.isEmpty treats null and "" alike, so a product with no Amazon id never reaches
        // the store.
        if (TextUtils.isEmpty(sku)) {
            showToast(R.string.toast_product_invalid);
        } else {
            PurchasingManager.initiatePurchaseRequest(sku);
        }
    }

    @Override
    public List<String> getValidSubscriptionIds(List<SubscriptionType> subscriptionTypes) {
        // The field is read once into a local, so the whole loop checks one set even if an item
        // data answer replaces the field meanwhile.
        Set<String> availableSkus = mAvailableSkus;
        List<String> validIds = new ArrayList<String>();
        // Example: offered SKUs {a, b} and subscription types with ids a and c give [a]. Before
        // any successful item data answer the set is empty and the result is empty, and a
        // duplicate id is added once per subscription type.
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (availableSkus.contains(subscriptionType.mAmazonProductId)) {
                validIds.add(subscriptionType.mAmazonProductId);
            }
        }
        return validIds;
    }

    @Override
    public void handleRestorePurchases() {
        // Offset.BEGINNING asks for every receipt from the start. The answer arrives in
        // onPurchaseUpdatesResponse, not here.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    // region store answers

    private void handleItemDataResponse(ItemDataResponse response) {
        if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) {
            // A new set is swapped in instead of the old one being changed, so a reader holding
            // the old reference keeps a consistent set. A failed answer leaves the previous set in
            // place.
            mAvailableSkus = new HashSet<String>(response.getItemData().keySet());
        } else {
            Log.w(LOG_TAG, ":: handleItemDataResponse :: " + response.getItemDataRequestStatus());
        }
    }

    private void handlePurchaseResponse(PurchaseResponse response) {
        if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            // The whole store answer is turned to JSON, and that JSON is what the server gets.
            trySendPurchaseResponseToServer(GsonHelper.parseAmazonPurchaseResponseToJson(response));
        } else {
            Log.w(LOG_TAG, ":: handlePurchaseResponse :: " + response.getPurchaseRequestStatus());
            // Any status other than SUCCESSFUL is a failed purchase, and nothing is sent to the
            // server.
            invokePurchaseFailed();
        }
    }

    private void trySendPurchaseResponseToServer(String purchaseData) {
        try {
            sendPurchaseResponseToServer(purchaseData);
        } catch (ApiNotInitializedException e) {
            // The exception's message is shown in a toast, and the purchase answer is not sent
            // again.
            Toaster.toastLong(e.getMessage());
        }
    }

    /**
     * mPurchaseType keeps the value of the latest purchase started on this instance; anything
     * other than COVER is sent as a subscription.
     */
    private void sendPurchaseResponseToServer(String purchaseData) throws ApiNotInitializedException {
        // Example: if the last purchase started was a cover, the cover endpoint is used, and for
        // any other type, or none set, the subscription endpoint is used.
        if (mPurchaseType == PurchaseType.COVER) {
            // The listener also gets the purchase JSON, so the request can refer to that purchase
            // when the server replies.
            ServerHelper.sendAmazonCoverPurchaseResponseToServer(purchaseData, createPurchaseRequestListener(purchaseData));
        } else {
            ServerHelper.sendAmazonSubscriptionPurchaseResponseToServer(purchaseData, createPurchaseRequestListener(purchaseData));
        }
    }

    private void handlePurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            // The status name fills the restore-failed message, so the user sees why the store
            // refused.
            Toaster.toastLong(R.string.toast_restore_failed, response.getPurchaseUpdatesRequestStatus().name());
        } else if (response.getReceipts().isEmpty()) {
            // A successful answer with no receipts ends here without a server call.
            Toaster.toastLong(R.string.toast_nothing_to_restore);
        } else {
            trySendRestoreRequest(GsonHelper.parseAmazonPurchaseUpdatesResponseToJson(response));
        }
    }

    private void trySendRestoreRequest(String purchaseUpdatesJson) {
        try {
            // The listener comes from the superclass, so restores finish through the same code
            // path as the other store builds.
            ServerHelper.sendAmazonRestoreRequest(purchaseUpdatesJson, createRestoreRequestListener());
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    /**
     * An inner class, so its callbacks can call the helper's private handlers and share its
     * fields.
     */
    private class AmazonPurchasingObserver extends BasePurchasingObserver {

        AmazonPurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            handleItemDataResponse(itemDataResponse);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            handlePurchaseResponse(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
        }
    }

    // endregion
}
