/*
 * Shows in-app purchase options: an optional button for buying a single edition at a given price,
 * and subscription buttons loaded in the background and filtered against the ids the store reports
 * as valid. The static factories write an origin, a Type name and optional price and category
 * values into the arguments; onCreate reads them back and onCreateView builds only the parts that
 * Type asks for. When subscriptions are needed, a progress circle is shown while a background task
 * loads subscription types from the database into mSubscriptionTypes. Its UI-thread callback then
 * filters that same list, adds one button per remaining type, sets the description text and asks
 * any ReaderPaymentFragment in the same fragment manager to re-expand its collapse views.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.views.ProgressCircleView;

import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends BaseFragment {

    //==============================================================================================
    // Enums
    //==============================================================================================

    private enum Type {
        /**
         * SINGLE_PURCHASE shows only the edition button, SUBSCRIPTION_PURCHASE only the
         * subscription buttons, BOTH shows both, and INVALID shows neither, only the
         * invalid-purchase text.
         */
        SINGLE_PURCHASE, SUBSCRIPTION_PURCHASE, BOTH, INVALID
    }

    //==============================================================================================
    // Constants
    //==============================================================================================

    private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();
    /**
     * These argument keys are private, so arguments can only be built through the factory methods
     * below.
     */
    private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "flurry_from_where";
    private static final String BUNDLE_KEY_TYPE_NAME = "type_name";
    private static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "category_id_of_cover";
    private static final String BUNDLE_KEY_EDITION_PRICE_TEXT = "edition_price_text";

    //==============================================================================================
    // Attributes
    //==============================================================================================

    private LayoutInflater mInflater;
    private List<SubscriptionType> mSubscriptionTypes = new ArrayList<>();
    private String mFlurryFromWhere;
    private String mEditionPriceText;
    /**
     * Stays null when the arguments carry no type name; in that case no subscriptions are loaded,
     * and the edition button appears only if price text is present.
     */
    private Type mType;
    private ProgressCircleView mProgressCircle;
    /**
     * The value -1 means "no cover category" and makes isSubscriptionOfSelectedCategory fall back
     * to the category selected in preferences. If the arguments are null, this field keeps its
     * Java default of 0 instead.
     */
    private long mCategoryIdOfCover;
    /**
     * onCreate reads this preference again, so the value in effect is the one read when the
     * fragment is created, not when the object is constructed.
     */
    private boolean mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();

    //==============================================================================================
    // Instantiation
    //==============================================================================================

    public static PurchaseFragment instantiateDefault(Context context) {
        return (PurchaseFragment) instantiate(context, PurchaseFragment.class.getName());
    }

    /**
     * No price text is set here, so shouldShowPurchaseEditionButton is false and only subscription
     * buttons are built.
     */
    public static PurchaseFragment instantiateForKiosk(Context context) {
        PurchaseFragment fragment = instantiateDefault(context);
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "kiosk");
        args.putString(BUNDLE_KEY_TYPE_NAME, Type.SUBSCRIPTION_PURCHASE.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets only the "reader" origin and no type; the reader variants below add their type to this
     * same bundle.
     */
    public static PurchaseFragment instantiateForReader(Context context) {
        PurchaseFragment fragment = instantiateDefault(context);
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "reader");
        fragment.setArguments(args);
        return fragment;
    }

    public static PurchaseFragment instantiateForReaderWithPurchaseEditionButton(Context context,
                                                                                 long categoryIdOfCover,
                                                                                 String editionPriceText) {
        PurchaseFragment fragment = instantiateForReader(context);
        // getArguments returns the bundle set by instantiateForReader, so the "reader" origin is
        // kept alongside the new keys.
        Bundle args = fragment.getArguments();
        args.putLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, categoryIdOfCover);
        args.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, editionPriceText);
        args.putString(BUNDLE_KEY_TYPE_NAME, Type.BOTH.name());
        fragment.setArguments(args);
        return fragment;
    }

    public static PurchaseFragment instantiateForReaderWithOnlyPurchaseEditionButton(
            Context context, String editionPriceText) {
        PurchaseFragment fragment = instantiateForReader(context);
        Bundle args = fragment.getArguments();
        args.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, editionPriceText);
        args.putString(BUNDLE_KEY_TYPE_NAME, Type.SINGLE_PURCHASE.name());
        fragment.setArguments(args);
        return fragment;
    }

    public static PurchaseFragment instantiateForReaderWithOnlySubscriptionButtons(
            Context context) {
        PurchaseFragment fragment = instantiateForReader(context);
        Bundle args = fragment.getArguments();
        args.putString(BUNDLE_KEY_TYPE_NAME, Type.SUBSCRIPTION_PURCHASE.name());
        fragment.setArguments(args);
        return fragment;
    }

    public static PurchaseFragment instantiateForInvalidPurchase(Context context) {
        // This factory replaces the reader bundle with a fresh one that has no origin key, so
        // initArguments falls back to "unknown" for the Flurry origin.
        PurchaseFragment fragment = instantiateForReader(context);
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TYPE_NAME, Type.INVALID.name());
        fragment.setArguments(args);
        return fragment;
    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is reset here so that a re-created fragment does not keep types loaded by an
        // earlier instance.
        mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
        mSubscriptionTypes = new ArrayList<>();
        initArguments();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mFlurryFromWhere =
                    args.getString(BUNDLE_KEY_FLURRY_FROM_WHERE, "unknown");
            mCategoryIdOfCover = args.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, -1L);
            mEditionPriceText = args.getString(BUNDLE_KEY_EDITION_PRICE_TEXT);
            // Runs only when arguments exist. Without arguments, mType stays null and the price
            // text stays null, so the fragment builds neither buttons nor the invalid text.
            initPurchaseType(args);
        }
    }

    private void initPurchaseType(Bundle args) {
        String typeName = args.getString(BUNDLE_KEY_TYPE_NAME);
        if (!TextUtils.isEmpty(typeName)) {
            // Type.valueOf throws IllegalArgumentException for a name that is not an enum
            // constant; the factories only ever write Type.name() values.
            mType = Type.valueOf(typeName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because subscription buttons are inflated later, in the background
        // task's callback, after onCreateView has returned.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.purchase_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    //==============================================================================================
    // Init Views
    //==============================================================================================

    private void initViews(View view) {
        // The progress circle must be looked up first because initSubscriptionButtonsIfNeeded
        // calls show on it. INVALID never loads subscriptions, so initDescriptionText never runs
        // afterwards to overwrite the invalid text.
        initProgressCircle(view);
        initPurchaseEditionButton(view);
        initSubscriptionButtonsIfNeeded(view);
        handleSetInvalidPurchaseText(view);
    }

    private void initProgressCircle(View view) {
        mProgressCircle = (ProgressCircleView) view.findViewById(R.id.purchase_fragment_progress_circle);
    }

    private void initPurchaseEditionButton(View view) {
        if (shouldShowPurchaseEditionButton()) {
            Button editionButton = (Button) view.findViewById(R.id.purchase_fragment_purchase_button);
            // The price text is substituted into the purchase_edition format string; a null value
            // is passed through to getString unchanged.
            editionButton.setText(getString(R.string.purchase_edition, mEditionPriceText));
            editionButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean shouldShowPurchaseEditionButton() {
        // Any non-empty price text shows the button even when mType is SUBSCRIPTION_PURCHASE or
        // null.
        return (mType == Type.SINGLE_PURCHASE) || (mType == Type.BOTH) ||
                !TextUtils.isEmpty(mEditionPriceText);
    }

    private void initSubscriptionButtonsIfNeeded(final View view) {
        // The circle is always shown first and is dismissed right away when nothing needs loading;
        // otherwise the task listener dismisses it.
        mProgressCircle.show();
        if (shouldShowSubscriptionButtons())
            initSubscriptionButtons(view);
        else
            mProgressCircle.dismiss();
    }

    private boolean shouldShowSubscriptionButtons() {
        return (mType == Type.SUBSCRIPTION_PURCHASE) || (mType == Type.BOTH);
    }

    private void initSubscriptionButtons(final View view) {
        AutomaticInvokerTask<List<String>> task = new AutomaticInvokerTask<List<String>>(
                createGetValidSubscriptionIdsListener(view)) {

            @Override
            protected List<String> doInBackground(Void... voids) {
                // Runs in doInBackground and replaces the whole field with the list from the
                // database. The listener later filters and reads that same field on the UI thread.
                mSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();
                return InAppBillingHelper.getInstance().getValidSubscriptionIds(mSubscriptionTypes);
            }
        };
        // An empty Void array is passed because the task reads all of its input inside
        // doInBackground.
        Utils.executeBackgroundTask(task, new Void[0]);
    }

    private AutomatikInvokerTaskListener<List<String>> createGetValidSubscriptionIdsListener(
            final View view) {
        return new AutomatikInvokerTaskListener<List<String>>() {
            @Override
            public void onTaskFinished(List<String> result) {
                // The steps run in a fixed order. Filtering comes first because the buttons, the
                // edition-button alignment and the description text all read the filtered list.
                // The collapse-view refresh comes last so that it sees the added buttons.
                mProgressCircle.dismiss();
                handleRemoveInvalidSubscriptionTypes(result);
                addButtonsForPurchasableSubscriptions(view);
                alignEditionButtonWidthIfNeeded(view);
                initDescriptionText(view);
                refreshCollapseView();
            }
        };
    }

    private void handleRemoveInvalidSubscriptionTypes(List<String> validSubscriptionIds) {
        // When PayPal is the payment method, the store check is skipped and every type from the
        // database gets a button.
        if (!PreferencesHelper.isPaymentMethodPaypal())
            removeInvalidSubscriptionTypes(validSubscriptionIds);
    }

    /**
     * A type is kept only if its store product id (Amazon or Google, depending on the store)
     * equals one of the valid ids. For example, with valid ids ["a","b"] and Google ids "a" and
     * "c", the "c" type is removed. Types to drop are collected first and removed after the loop,
     * so the list is not modified while it is being iterated. An empty valid list removes every
     * type, which leads to the no-subscriptions text.
     */
    private void removeInvalidSubscriptionTypes(List<String> validSubscriptionIds) {
        ArrayList<SubscriptionType> invalidSubscriptionTypes = new ArrayList<>();
        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            boolean invalid = true;
            for (String validId : validSubscriptionIds) {
                String productId = Branding.isAmazonAppStore() ?
                        subscriptionType.mAmazonProductId : subscriptionType.mGoogleProductId;
                if (validId.equals(productId))
                    invalid = false;
            }
            if (invalid)
                invalidSubscriptionTypes.add(subscriptionType);
        }
        mSubscriptionTypes.removeAll(invalidSubscriptionTypes);
    }

    private void addButtonsForPurchasableSubscriptions(View view) {
        LinearLayout container =
                (LinearLayout) view.findViewById(R.id.purchase_fragment_subscription_container);
        for (final SubscriptionType subscriptionType : mSubscriptionTypes) {
            // Inflating with a null parent drops the root layout params from XML, which is why
            // they are set explicitly on the next line.
            Button subscriptionButton = (Button) mInflater.inflate(R.layout.subscription_button, null);
            setSubscriptionButtonLayoutParams(subscriptionButton);
            setSubscriptionButtonOnClickListener(subscriptionButton, subscriptionType);
            subscriptionButton.setText(
                    Utils.formatSubscriptionPurchaseButtonText(mContext, subscriptionType));
            handleSubscriptionButtonBackground(subscriptionButton, subscriptionType);
            container.addView(subscriptionButton);
        }
    }

    private void setSubscriptionButtonLayoutParams(Button subscriptionButton) {
        // Converts a 3dp margin to pixels; for example, a density of 2.0 gives 6px on each side.
        int marginPx = (int) (3 * PMXApplication.getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginPx, marginPx, marginPx, marginPx);
        subscriptionButton.setLayoutParams(layoutParams);
    }

    private void setSubscriptionButtonOnClickListener(Button button,
                                                      final SubscriptionType subscriptionType) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button captures its own SubscriptionType, so a click starts the purchase
                // for that type and logs it together with this fragment's origin.
                InAppBillingHelper.getInstance().purchaseSubscriptionIfNetwork(subscriptionType,
                        getActivity());
                FlurryHelper.logPurchaseSubscriptionEvent(subscriptionType, mFlurryFromWhere);
            }
        });
    }

    private void handleSubscriptionButtonBackground(Button subscriptionButton,
                                                    SubscriptionType subscriptionType) {
        // Applies only with categorized subscriptions enabled. Types outside the selected category
        // get the rounded selector background, while matching types keep the default from the
        // button layout.
        if (mShouldUseCategorizedSubscriptions)
            if (!isSubscriptionOfSelectedCategory(subscriptionType))
                subscriptionButton.setBackgroundResource(R.drawable.button_rounded_selector);
    }

    private boolean isSubscriptionOfSelectedCategory(SubscriptionType subscriptionType) {
        // The cover's category is used unless it is the -1 sentinel, in which case the category
        // from preferences is used. A selected category of 0, or a type with no categories, counts
        // as a match. For example, with cover category 7, a type with categories [3,7] matches and
        // one with [3] does not.
        long selectedCategoryId =
                mCategoryIdOfCover == -1 ? PreferencesHelper.getSelectedCategoryId() : mCategoryIdOfCover;
        List<Long> categoryIds = subscriptionType.getCategoryIds();
        return selectedCategoryId == 0 || categoryIds.isEmpty()
                || categoryIds.contains(selectedCategoryId);
    }

    private void alignEditionButtonWidthIfNeeded(View view) {
        // The cast requires the button's parent in the layout to be a RelativeLayout. The rules
        // are added only when at least one subscription button exists, so the edition button
        // matches the width of the subscription column.
        Button purchaseEditionButton = (Button) view.findViewById(R.id.purchase_fragment_purchase_button);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) purchaseEditionButton.getLayoutParams();
        if (!mSubscriptionTypes.isEmpty() && layoutParams != null) {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.purchase_fragment_subscription_container);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.purchase_fragment_subscription_container);
        }
    }

    private void initDescriptionText(View view) {
        TextView descriptionText = (TextView) view.findViewById(R.id.purchase_fragment_subscription_description);
        // The description is made visible only after loading finishes, so it never appears while
        // the progress circle is showing.
        descriptionText.setVisibility(View.VISIBLE);
        // The kiosk factory's origin picks the kiosk text; an empty list overrides both with the
        // no-subscriptions message.
        int resId = mSubscriptionTypes.isEmpty() ? R.string.no_purchasable_subscriptions :
                FlurryHelper.VALUE_KIOSK.equals(mFlurryFromWhere) ? R.string.kiosk_subscriptions_description :
                        R.string.reader_subscriptions_description;
        descriptionText.setText(resId);
    }


    private void refreshCollapseView() {
        // The reader screen places this fragment with its own fragment manager, so the
        // ReaderPaymentFragment is found among the same manager's fragments. No match means
        // nothing is refreshed, as happens on the kiosk screen.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ReaderPaymentFragment)
                    ((ReaderPaymentFragment) fragment).refreshCollapseViews();
            }
        }
    }

    private void handleSetInvalidPurchaseText(View view) {
        // Only INVALID reaches this branch; subscriptions are never loaded for that type, so this
        // text stays in place.
        if (mType == Type.INVALID) {
            TextView descriptionText = (TextView) view.findViewById(R.id.purchase_fragment_subscription_description);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(R.string.invalid_purchase);
        }
    }
}
