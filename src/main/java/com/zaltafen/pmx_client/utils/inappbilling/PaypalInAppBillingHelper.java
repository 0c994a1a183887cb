/*
 * Billing helper built when PayPal is the chosen payment method. It opens no service connection.
 * Its purchase and restore methods only write a debug log and show a long toast, and its
 * subscription query returns no valid ids.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;

import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class PaypalInAppBillingHelper extends InAppBillingHelper {

    public PaypalInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {
        DebugLogger.d(":: PaypalInAppBillingHelper initInAppBilling ::");
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        DebugLogger.d(":: PaypalInAppBillingHelper purchaseCover ::");
        Toaster.toastLong("Purchasing cover with paypal is not implemented yet");
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        DebugLogger.d(":: PaypalInAppBillingHelper purchaseSubscription ::");
        Toaster.toastLong("Purchasing subscription with paypal is not implemented yet");
    }

    @Override
    public List<String> getValidSubscriptionIds(List<SubscriptionType> subscriptionTypes) {
        // Returns a new empty list on every call, so no subscription id is reported valid while
        // this helper is active.
        return new ArrayList<String>();
    }

    @Override
    public void handleRestorePurchases() {
        DebugLogger.d(":: PaypalInAppBillingHelper handleRestorePurchases ::");
        Toaster.toastLong("Restoring purchases with paypal is not implemented yet");
    }

}
