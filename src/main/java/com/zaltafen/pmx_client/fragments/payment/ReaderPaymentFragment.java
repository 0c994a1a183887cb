/*
 * Builds the reader payment page from up to three collapsible sections (purchase, voucher code and
 * login), each filled with a child fragment through this fragment's manager. Each section is
 * shown, hidden or auto-expanded according to branding flags and the login state. Arguments come
 * from a Cover: whether a single purchase is required, the cover's category and its formatted
 * price. These decide which PurchaseFragment variant fills the purchase section. While the
 * fragment is resumed, bus events hide the login section after a successful login and change the
 * page title, and PurchaseFragment calls refreshCollapseViews after its subscription buttons are
 * loaded.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.views.CollapseView;
import com.squareup.otto.Subscribe;

public class ReaderPaymentFragment extends BaseFragment {

    //==============================================================================================
    // Constants
    //==============================================================================================

    public static final String LOG_TAG = ReaderPaymentFragment.class.getSimpleName();
    public static final String BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String BUNDLE_KEY_PRICE_TEXT = "price_text";
    public static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "category_id_of_cover";

    //==============================================================================================
    // Attributes
    //==============================================================================================

    private boolean mIsSinglePurchaseRequired;
    private long mCategoryIdOfCover;
    private FragmentManager mFragmentManager;
    private CollapseView mLoginUserCollapseView;
    private String mPriceText;
    private CollapseView mPurchaseCollapseView;
    private TextView mPageTitle;

    //==============================================================================================
    // Instantiation
    //==============================================================================================

    public static ReaderPaymentFragment instantiateWithCover(Context context, Cover cover) {
        ReaderPaymentFragment fragment = (ReaderPaymentFragment) instantiate(context,
                ReaderPaymentFragment.class.getName());
        Bundle args = createArgsForCover(cover);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public so that callers can build the same arguments without creating the fragment.
     */
    public static Bundle createArgsForCover(Cover cover) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED, cover.mIsSinglePurchaseRequired);
        args.putLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, cover.mCategoryId);
        args.putString(BUNDLE_KEY_PRICE_TEXT, cover.getFormattedPrice());
        return args;
    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mIsSinglePurchaseRequired = args.getBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED);
            // getLong returns 0 when the key is missing; PurchaseFragment treats a category of 0
            // as matching every subscription.
            mCategoryIdOfCover = args.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER);
            mPriceText = args.getString(BUNDLE_KEY_PRICE_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_payment_fragment_layout, container, false);
        // Must be set before initViews, because every section's setFragment call uses it.
        mFragmentManager = getFragmentManager();
        initViews(view);
        UiUtils.dismissKeyboard(getActivity());
        return view;
    }

    //==============================================================================================
    // Init Views
    //==============================================================================================

    private void initViews(View view) {
        initPageTitle(view);
        handleInitPurchaseCollapseView(view);
        handleInitVoucherCollapseView(view);
        handleInitLoginCollapseView(view);
    }

    private void initPageTitle(View view) {
        mPageTitle = (TextView) view.findViewById(R.id.reader_payment_page_title);
    }

    private void handleInitPurchaseCollapseView(View view) {
        mPurchaseCollapseView = (CollapseView) view.findViewById(R.id.collapse_view_purchase);
        // The expansion is started with a delay so that it runs after the view is attached, rather
        // than during inflation.
        if (Branding.isInAppPurchaseEnabled()) {
            mPurchaseCollapseView.setFragment(createPurchaseFragment(), mFragmentManager);
            startDelayedExpandAnimation(mPurchaseCollapseView);
            initPurchaseHeaderTitle();
        } else {
            mPurchaseCollapseView.hide();
        }
    }

    private void startDelayedExpandAnimation(final CollapseView collapseView) {
        // The runnable is posted on the view itself and runs on the UI thread about 100 ms later.
        collapseView.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseView.animateExpanding();
            }
        }, 100);
    }

    private PurchaseFragment createPurchaseFragment() {
        // Decision table. If a single purchase is required, the fragment is INVALID when single
        // purchase is disabled, and edition-only otherwise. If not required, it is edition-only
        // when subscriptions are disabled (checked first, so this wins when both flags are off),
        // subscription-only when single purchase is disabled, and otherwise both, with the cover
        // category passed on for button styling.
        return mIsSinglePurchaseRequired ? createSinglePurchaseRequiredFragment() :
                isSinglePurchaseOnly() ?
                        PurchaseFragment.instantiateForReaderWithOnlyPurchaseEditionButton(mContext,
                                mPriceText) : isSubscriptionOnly() ?
                                PurchaseFragment.instantiateForReaderWithOnlySubscriptionButtons(mContext) :
                                PurchaseFragment.instantiateForReaderWithPurchaseEditionButton(mContext,
                                        mCategoryIdOfCover, mPriceText);
    }

    private PurchaseFragment createSinglePurchaseRequiredFragment() {
        return isSubscriptionOnly() ? PurchaseFragment.instantiateForInvalidPurchase(mContext) :
                PurchaseFragment.instantiateForReaderWithOnlyPurchaseEditionButton(mContext,
                        mPriceText);
    }

    private void initPurchaseHeaderTitle() {
        // Because isSinglePurchaseOnly includes the required flag, a required purchase with single
        // purchase disabled still gets the "single purchase" header above the invalid text.
        if (isSinglePurchaseOnly())
            mPurchaseCollapseView.setHeaderTitle(R.string.single_purchase);
        else if (isSubscriptionOnly())
            mPurchaseCollapseView.setHeaderTitle(R.string.subscription_purchase);
        else
            mPurchaseCollapseView.setHeaderTitle(getConcatenatedSubscriptionTitle());
    }

    private String getConcatenatedSubscriptionTitle() {
        // Joins the two headers with the localized "and", each separated by a space.
        return getString(R.string.single_purchase) + " " +
                getString(R.string.payment_page_iap_concatenating_and) + " " +
                getString(R.string.subscription_purchase);
    }

    private boolean isSinglePurchaseOnly() {
        return !Branding.getBoolean("iap_subscription_purchase_enabled") ||
                mIsSinglePurchaseRequired;
    }

    private boolean isSubscriptionOnly() {
        return !Branding.getBoolean("iap_single_purchase_enabled");
    }

    private void handleInitVoucherCollapseView(View view) {
        CollapseView voucherCollapseView = (CollapseView) view.findViewById(R.id.collapse_view_voucher_code);
        if (Branding.getBoolean("voucher_enabled")) {
            voucherCollapseView.setFragment(VoucherFragment.createForReader(), mFragmentManager);
            expandVoucherViewIfNeeded(voucherCollapseView);
        } else {
            voucherCollapseView.hide();
        }
    }

    private void expandVoucherViewIfNeeded(final CollapseView voucherCollapseView) {
        if (!Branding.isInAppPurchaseEnabled())
            startDelayedExpandAnimation(voucherCollapseView);
    }

    private void handleInitLoginCollapseView(View view) {
        // For a logged-in user the section is left as the layout defines it, and
        // mLoginUserCollapseView stays null.
        if (!PreferencesHelper.isUserLoggedIn()) {
            mLoginUserCollapseView = (CollapseView) view.findViewById(R.id.collapse_view_login_user);
            mLoginUserCollapseView.setFragment(LoginFragment.createWithoutRegisterButton(),
                    mFragmentManager);
            // Visibility comes from the sign_in_enabled flag, independently of whether the section
            // is expanded below.
            mLoginUserCollapseView.setVisibility(Branding.getVisibilityForBoolean("sign_in_enabled"));
            expandLoginUserViewIfNeeded();
        }
    }

    private void expandLoginUserViewIfNeeded() {
        if (shouldExpandIt())
            startDelayedExpandAnimation(mLoginUserCollapseView);
    }

    private boolean shouldExpandIt() {
        // The login section expands only when neither the purchase section nor the voucher section
        // was expanded, so at most one section starts expanded.
        return !Branding.isInAppPurchaseEnabled() && !Branding.getBoolean("voucher_enabled");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so the @Subscribe handlers receive events
        // only while this fragment is in the foreground.
        tryRegisterEventBus();
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        // After a successful login, the login section is hidden and the purchase section is
        // expanded in its place.
        mLoginUserCollapseView.hide();
        mPurchaseCollapseView.animateExpanding();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    @Subscribe
    public void onChangePaymentPageTitle(ChangePaymentPageTitleEvent event) {
        // The event carries a string resource id, which is applied directly to the title view.
        mPageTitle.setText(event.mPageTitleId);
    }

    /**
     * Called by PurchaseFragment once its buttons and description are in place, so the purchase
     * section expands again to the new height of its content.
     */
    public void refreshCollapseViews() {
        mPurchaseCollapseView.animateExpanding();
    }
}
