/*
 * Dialog activity that hosts the kiosk payment fragment and forwards activity results to the
 * in-app billing helper. Results are passed on only when the helper singleton is the Google
 * implementation; otherwise only the base class sees them. An ApiNotInitializedException from the
 * helper is shown as a long toast and does not propagate.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.payment.KioskPaymentFragment;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class SubscriptionActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new KioskPaymentFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base class handles the result first, then the billing helper receives the same
        // request code, result code and intent.
        super.onActivityResult(requestCode, resultCode, intent);
        tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, intent);
    }

    private void tryHandleGooglePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper  = InAppBillingHelper.getInstance();
        // The instanceof check keeps the Google-specific purchase handling from running with any
        // other billing implementation.
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper)inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
        }
    }

    /**
     * Layout click handler that only shows a fixed error string as a long toast and does nothing
     * else.
     */
    public void onClickPurchaseEdition(View view) {
        Toaster.toastLong(R.string.toast_error_purchase_edition_button_at_subscriptions);
    }
}
