/*
 * Builds the kiosk payment screen by inflating its layout and, depending on two branding flags,
 * placing a subscription-purchase child fragment and a user-subscriptions child fragment into
 * their own containers. Each child is added independently of the other, so either container, both
 * or neither may stay empty.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;

public class KioskPaymentFragment extends BaseFragment {

    public static final String LOG_TAG = KioskPaymentFragment.class.getSimpleName();

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kiosk_payment_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    //==============================================================================================
    // Init Views
    //==============================================================================================

    private void initViews(View view) {
        // The two checks do not depend on each other, so their order only decides which replace
        // call is issued first.
        initPurchaseFragmentIfNeeded();
        initUserSubscriptionFragmentIfNeeded();
    }

    private void initPurchaseFragmentIfNeeded() {
        if (isInAppPurchaseEnabled())
            initPurchaseFragment();
    }

    private boolean isInAppPurchaseEnabled() {
        return Branding.getBoolean("iap_subscription_purchase_enabled");
    }

    private void initPurchaseFragment() {
        // The kiosk factory sets the origin to "kiosk" and the type to subscription purchase
        // without any price text, so this child shows only subscription buttons and no edition
        // button.
        PurchaseFragment purchaseFragment = PurchaseFragment.instantiateForKiosk(mContext);
        replaceFragment(R.id.kiosk_payment_purchase_fragment_container, purchaseFragment);
    }

    private void initUserSubscriptionFragmentIfNeeded() {
        if (isActiveSubscriptionViewEnabled())
            initUserSubscriptionFragment();
    }

    private boolean isActiveSubscriptionViewEnabled() {
        return Branding.getBoolean("active_subscription_view_enabled");
    }

    private void initUserSubscriptionFragment() {
        // Unlike the purchase child, this one is built from the hosting activity rather than
        // mContext.
        UserSubscriptionsFragment userSubscriptionsFragment =
                UserSubscriptionsFragment.instantiateDefault(getActivity());
        replaceFragment(R.id.kiosk_payment_user_subscription_fragment_container,
                userSubscriptionsFragment);
    }
}
