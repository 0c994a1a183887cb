/*
 * Stand-in for the Google Play purchase screen (the flow behind the billing service's BUY_INTENT,
 * normally in the Play Store app, not available here). Shows nothing and ends at once: as cancelled
 * by the user, unless a test asked InAppBillingStandInService for succeeding purchases.
 * Registered in the manifest (not exported, theme @android:style/Theme.NoDisplay).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent flow = getIntent();
        String purchaseData = InAppBillingStandInService.completePurchase(
                flow.getStringExtra(InAppBillingStandInService.EXTRA_PACKAGE_NAME),
                flow.getStringExtra(InAppBillingStandInService.EXTRA_SKU),
                flow.getStringExtra(InAppBillingStandInService.EXTRA_TYPE),
                flow.getStringExtra(InAppBillingStandInService.EXTRA_DEVELOPER_PAYLOAD));
        if (purchaseData == null) {
            setResult(RESULT_CANCELED, new Intent()
                    .putExtra(InAppBillingStandInService.RESPONSE_CODE, InAppBillingStandInService.RESULT_USER_CANCELED));
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(InAppBillingStandInService.RESPONSE_CODE, InAppBillingStandInService.RESULT_OK)
                    .putExtra(InAppBillingStandInService.INAPP_PURCHASE_DATA, purchaseData)
                    .putExtra(InAppBillingStandInService.INAPP_DATA_SIGNATURE, ""));
        }
        finish();
    }
}
