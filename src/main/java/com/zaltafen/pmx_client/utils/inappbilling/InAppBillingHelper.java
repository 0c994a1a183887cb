/*
 * Holds the process-wide billing helper and the purchase flow shared by its subclasses.
 * getInstance builds the singleton on first use. It picks the PayPal helper when the branding flag
 * and the saved preference both select PayPal, and otherwise the Google or Amazon helper for the
 * build, then checks the Google service connection on every access. The purchase entry points
 * record the purchase type, check the network and call the subclass's abstract purchase methods.
 * Subclasses then use the listeners built here to post success or failure events, request an
 * account update and show restore toasts. unbindServices clears the singleton so the next access
 * builds a new one.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.List;

public abstract class InAppBillingHelper {

    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();
    /**
     * Shared singleton. setInstance can replace it directly, and unbindServices sets it back to
     * null.
     */
    private static InAppBillingHelper mInstance;
    protected Context mContext;
    /**
     * Set at the start of each purchase and read later, when the receipt is sent and when the
     * success event is posted, so it must be set on the instance that handles the result.
     */
    protected PurchaseType mPurchaseType;

    public static InAppBillingHelper getInstance() {
        if (mInstance == null) {
            initInAppBillingHelper();
        }
        checkServiceConnectionIfGoogle();
        return mInstance;
    }

    public static void setInstance(InAppBillingHelper inAppBillingHelper) {
        mInstance = inAppBillingHelper;
    }

    /**
     * Always replaces the current instance, even when one exists. It is called again after the
     * user picks a payment method so the new choice takes effect. PayPal needs both the branding
     * flag and the stored preference: with the flag on but the store preferred, the Google or
     * Amazon helper is built.
     */
    public static void initInAppBillingHelper() {
        if (Branding.getBoolean("paypal_enabled") && PreferencesHelper.isPaymentMethodPaypal()) {
            mInstance = createPaypalInappBillingHelper();
        }
        else {
            mInstance = createStoreInBillingHelper();
        }

        // Runs on every rebuild, so a Google helper opens a new service connection each time.
        mInstance.initInAppBilling();
    }

    private static PaypalInAppBillingHelper createPaypalInappBillingHelper() {
        return new PaypalInAppBillingHelper(PMXApplication.getInstance());
    }

    private static InAppBillingHelper createStoreInBillingHelper() {
        return Branding.isGoogleAppStore() ? new GoogleInAppBillingHelper(PMXApplication.getInstance()) : new AmazonInAppBillingHelper(PMXApplication.getInstance());
    }

    private static void checkServiceConnectionIfGoogle() {
        if (mInstance instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper)mInstance).checkServiceConnection();
        }
    }

    public InAppBillingHelper(Context context) {
        mContext = context;
    }

    public abstract void initInAppBilling();

    public void purchaseCoverIfNetwork(final Cover cover, final Activity activity) {
        // Recorded before the network check, so the type is updated even when the purchase is
        // refused because there is no connection.
        mPurchaseType = PurchaseType.COVER;
        if (isNetworkAvailable()) {
            handlePurchaseCover(cover, activity);
        }
        else {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    protected boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable();
    }

    private void handlePurchaseCover(Cover cover, Activity activity) {
        // The dialog appears only in PayPal-enabled brandings and only until a choice has been
        // saved. After that, this instance purchases directly.
        if (Branding.getBoolean("paypal_enabled") && !PreferencesHelper.isPaymentMethodChosen()) {
            openChoosePaymentMethodDialog(cover, activity);
        }
        else {
            purchaseCover(cover, activity);
        }
    }

    protected void openChoosePaymentMethodDialog(final Cover cover, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.choose_payment_message)
                .setTitle(R.string.choose_payment_title);
        builder.setPositiveButton(R.string.payment_method_paypal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 1: pay with PayPal
                handleChosenInAppBillingHelper(1, cover, activity);
            }
        });
        builder.setNegativeButton(R.string.payment_method_store, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 0: pay through the app store
                handleChosenInAppBillingHelper(0, cover, activity);
            }
        });
        builder.show();
    }

    /**
     * Runs on the instance that showed the dialog, but the purchase goes to the newly built
     * mInstance, which may be a different subclass. Its mPurchaseType would otherwise be null, and
     * both the receipt endpoint choice and the success event read it. The network check and the
     * dialog are not repeated.
     */
    private void handleChosenInAppBillingHelper(int value, Cover cover, Activity activity) {
        setPreferences(value);
        initInAppBillingHelper();
        mInstance.mPurchaseType = mPurchaseType;
        mInstance.purchaseCover(cover, activity);
    }

    private void setPreferences(int value) {
        // Saving the method and marking it chosen lets initInAppBillingHelper pick the matching
        // helper right away, and keeps handlePurchaseCover from showing the dialog again.
        PreferencesHelper.setPaymentMethod(value);
        PreferencesHelper.setPaymentMethodChosen(true);
    }

    protected abstract void purchaseCover(Cover cover, Activity activity);

    protected void showToast(int stringResId) {
        Toaster.toastShort(stringResId);
    }

    /**
     * Unlike covers, subscriptions skip the payment-method dialog and go straight to this
     * instance's purchaseSubscription.
     */
    public void purchaseSubscriptionIfNetwork(final SubscriptionType subscriptionType, final Activity activity) {
        mPurchaseType = PurchaseType.SUBSCRIPTION;
        if (isNetworkAvailable()) {
            purchaseSubscription(subscriptionType, activity);
        }
        else {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    protected abstract void purchaseSubscription(SubscriptionType subscriptionType, Activity activity);

    public abstract List<String> getValidSubscriptionIds(List<SubscriptionType> subscriptionTypes);

    /**
     * purchaseData is captured so the success event carries the same receipt string that was sent.
     */
    protected RequestListener<Reader> createPurchaseRequestListener(final String purchaseData) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                // Any response that reaches onResponse counts as success. The event is posted
                // first, then an account update is requested, and that update's result is only
                // logged.
                invokePurchaseSuccess(purchaseData);
                sendUpdateAccountRequest(createAccountListener());
                Log.i(LOG_TAG, ":: onResponse :: purchase was successful");
            }

            @Override
            public void onResponseFailed(Exception exception) {
                invokePurchaseFailed();
                Log.e(LOG_TAG, ":: onResponseFailed :: purchase failed", exception);
            }
        };
    }

    protected void invokePurchaseSuccess(String purchaseData) {
        EventBusProvider.getInstance().post(new PurchaseSuccessEvent(mPurchaseType, purchaseData));
    }

    protected void sendUpdateAccountRequest(AccountCreationListener accountCreationListener) {
        AccountHelper.sendUpdateAccountRequest(accountCreationListener);
    }

    protected void invokePurchaseFailed() {
        EventBusProvider.getInstance().post(new PurchaseFailedEvent());
    }

    /**
     * Only logs the outcome, so a failed account update does not change the purchase or restore
     * result already reported.
     */
    private AccountCreationListener createAccountListener() {
        return new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                DebugLogger.i(" :: onAccountCreatedOrUpdated :: Account updated");
            }

            @Override
            public void onAccountCreationFailed() {
                DebugLogger.w(" :: onAccountCreatedOrUpdated :: Account update failed");
            }
        };
    }

    public abstract void handleRestorePurchases();

    /**
     * Unlike the purchase listener, this one posts no events. The user sees only a toast, and on
     * failure the exception message is passed to it.
     */
    protected RequestListener<Reader> createRestoreRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                sendUpdateAccountRequest(createAccountListener());
                Toaster.toastLong(R.string.toast_restore_finished);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                Toaster.toastLong(R.string.toast_restore_failed, exception.getMessage());
            }
        };
    }

    /**
     * Checks the static singleton, not this object, so any instance returns true once a helper
     * exists. GoogleInAppBillingHelper adds its own service check on top.
     */
    public boolean isServiceConnected() {
        return mInstance != null;
    }

    /**
     * Only clears the static reference. GoogleInAppBillingHelper unbinds its own service after
     * calling this.
     */
    public void unbindServices() {
        mInstance = null;
    }

}
