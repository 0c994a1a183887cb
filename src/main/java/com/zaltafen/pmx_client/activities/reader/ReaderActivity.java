/*
 * Shows a magazine edition in a full-screen reader with a right-hand sliding toolbar menu.
 * onCreate parses a Cover from a JSON intent extra and sets up the menu. It then loads the Edition
 * from the database in the background and gives it to the reader and toolbar fragments, hiding the
 * progress container once the pager is ready. Toolbar taps are posted as Otto bus events carrying
 * the edition id, and purchase, voucher and user-request events from the bus restart the edition
 * download. Bus registration is attempted in onResume and undone in onPause, and finish closes the
 * timed analytics events.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.ReaderFragment;
import com.zaltafen.pmx_client.fragments.ReaderToolbarFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the sliding menu's open and closed callbacks so the grip arrow, page scrolling and
 * toolbar delete mode follow the menu state.
 */
public class ReaderActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenedListener,
		SlidingMenu.OnClosedListener {

	private static final String LOG_TAG = ReaderActivity.class.getSimpleName();

	/**
	 * Width in density-independent units; getBehindOffset multiplies it by the screen density to
	 * get pixels.
	 */
	public static final int SLIDING_MENU_WIDTH = 272;
	public static final String INTENT_KEY_PAGE_INDEX = "page_index";
	/**
	 * The cover arrives as a JSON string under this key and is parsed by GsonHelper in initCover.
	 */
	public static final String INTENT_KEY_COVER = "cover";
	public static final String INTENT_KEY_SEARCH_RESULT = "search_result";

	/**
	 * Stays null when extras are missing or parsing fails; most click handlers dereference it, so
	 * they rely on the activity finishing in that case.
	 */
	private Cover mCover;

	private SlidingMenu mSlidingMenu;
	/**
	 * Both fragments are looked up only when a cover was parsed, so they stay null otherwise.
	 */
	private ReaderFragment mReaderFragment;
	private ReaderToolbarFragment mToolbarFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.applyReaderScreenOrientation(this);

		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// start init work
		setContentView(R.layout.magazin_reader_activity);
		setBehindContentView(R.layout.reader_fragment);

		// Must run before the menu and fragment setup because those read mCover; finish() here
		// does not stop onCreate, so later steps check mCover again.
		initIntentExtras();

		initSlidingMenu();

		handleInitReaderFragment();

		handleOpenHelp();
	}

	private void initIntentExtras() {
		Bundle extras = getIntent().getExtras();
		// Without extras nothing can be parsed, so the activity is closed and mCover remains null.
		if (extras == null) {
			finish();
		} else {
			// Any exception during parsing or logging is only logged; if parsing threw, mCover is
			// still null and the next call ends the activity.
			tryInitCover(extras);
			finishIfCoverNull();
		}
	}

	private void tryInitCover(Bundle extras) {
		try {
			initCover(extras);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: initCover ::", e);
		}
	}

	private void initCover(Bundle extras) throws Exception {
		String coverAsString = extras.getString(INTENT_KEY_COVER);
		mCover = GsonHelper.parseCoverFromJson(coverAsString);
		logFlurryEventOpenReader();
	}

	private void finishIfCoverNull() {
		if (mCover == null) {
			finish();
		}
	}

	private void logFlurryEventOpenReader() {
		Map<String, String> params = FlurryHelper.getReaderParams(mCover);
		// "uniqueReader" is true when nothing exists yet at the edition's storage path.
		params.put("uniqueReader", String.valueOf(!FileHelper.isExisting(FileHelper.getPathToEdition(mCover.mEditionId))));
		params.put("localTime", FlurryHelper.getLocalTimeString());
		FlurryHelper.logTimedEvent("edition_open_reader", params);
	}

	private void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		// The offset is the visible part of the content left beside the open menu.
		mSlidingMenu.setBehindOffset(getBehindOffset());
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		// Swiping on the content cannot open the menu; it opens through onClickOpenMenuSlider and
		// the other toggle calls.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setMenu(R.layout.reader_toolbar_fragment);
		mSlidingMenu.setOnOpenedListener(ReaderActivity.this);
		mSlidingMenu.setOnClosedListener(ReaderActivity.this);
	}

	private int getBehindOffset() {
		DisplayMetrics displayMetrics = PMXApplication.getDisplayMetrics();
		float density = displayMetrics.density;
		// Example: density 2.0 and width 1080 px give slideWidth 544 and offset 536.
		float slideWidth = (density * SLIDING_MENU_WIDTH);
		int offset = (int) (displayMetrics.widthPixels - slideWidth);
		// On screens narrower than the menu, e.g. density 2.0 and width 480 px, the offset would
		// be -64, so a fixed 50 dp (100 px) is used instead.
		if (offset < 0) {
			offset = (int) (50 * density);
		}
		return offset;
	}

	private void handleInitReaderFragment() {
		// With no cover the fragments are never looked up, so only the error toast is shown.
		if (mCover == null) {
			Toaster.toastLong(R.string.error_init_reader);
		} else {
			tryInitReaderFragment();
		}
	}

	private void tryInitReaderFragment() {
		try {
			initReaderFragments();
		} catch (EditionNotFoundException e) {
			Log.w(LOG_TAG, ":: tryInitReaderFragment ::" + e.getMessage());
		}
	}

	/**
	 * Fragments are found by id in the layouts set in onCreate, so this must run after
	 * setContentView.
	 */
	private void initReaderFragments() throws EditionNotFoundException {
		FragmentManager fragmentManager = getSupportFragmentManager();
		mReaderFragment = (ReaderFragment) fragmentManager.findFragmentById(R.id.reader_fragment);
		mToolbarFragment = (ReaderToolbarFragment) fragmentManager
				.findFragmentById(R.id.reader_toolbar_fragment);

		setEditionToFragmentsAsync();
	}

	private void setEditionToFragmentsAsync() {
		AsyncDatabaseHelper.getEdition(mCover.mEditionId,
				new AutomatikInvokerTaskListener<Edition>() {
					@Override
					public void onTaskFinished(Edition edition) {
						// A null edition from the database leaves the fragments empty and the
						// progress container visible.
						if (edition != null) {
							mReaderFragment.setEditionAndRefreshViewPager(edition);
							mToolbarFragment.initRestWithEdition(edition);
							handleHideProgressContainer();
						}
					}
				});
	}

	private void handleHideProgressContainer() {
		// The progress container is hidden here only if the pager is already initialized;
		// otherwise it stays visible and hideReaderProgessBar must be called later.
		if (mReaderFragment.isViewPagerInitialized()) {
			hideReaderProgessBar();
		}
	}

	private void handleOpenHelp() {
		// Opens help once, on the first reader start, and only when branding enables it; the
		// preference is then set so it is not shown again.
		if (!PreferencesHelper.isReaderOpenedInitial() && Branding.getBoolean("help_enabled")) {
			startActivity(new Intent(this, HelpReaderActivity.class));
			PreferencesHelper.setReaderOpenedInitial();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here pairs with the unregister in onPause, so bus subscribers below only
		// receive events while the activity is in the foreground.
		tryRegisterEventBus();
		startEditionDownload();
	}

	private void startEditionDownload() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// Persisting is enabled while the reader is visible and disabled again in onPause.
		downloadManager.setPersistingEnabled(true);
		downloadManager.startEditionDownloadAsyncIfNetwork(mCover);
	}

	public void hideReaderProgessBar() {
		findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
	}

	public void loadBitmap(PageFragment pageFragment) {
		// Does nothing before the fragments are found, e.g. when no cover was parsed.
		if (mReaderFragment != null) {
			mReaderFragment.loadBitmapWithListener(pageFragment, 2, true);
		}
	}

	public void onClickOpenMenuSlider(View view) {
		mSlidingMenu.toggle(true);
		FlurryHelper.logReaderEvent("reader_show_navigation", mCover);
	}

	public void onClickDownloadPage(View view) {
		mReaderFragment.startCurrentPageDownload();
	}

	public void onClickPageBookmarked(View view) {
		mReaderFragment.tryTogglePageBookmarkedAsync();
	}

	/*
	 * 
	 * 
	 * ReaderToolbarFragment Events:
	 */

	public void onClickToolbarSearch(View view) {
		// A selected toolbar button posts nothing, so tapping the tab that is already open does
		// not post its event again.
		if (!view.isSelected()) {
			// The event carries the tapped view and the edition id for the bus subscribers.
			EventBusProvider.getInstance().post(
					new OnClickToolbarSearchEvent(view, mCover.mEditionId));
			FlurryHelper.logEvent("show_search", "reader");
		}
	}

	public void onClickToolbarBookmarks(View view) {
		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarBookmarksEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarGallery(View view) {
		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarImageGalleryEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarPages(View view) {
		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarPagesEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarSharing(View view) {
		if (!view.isSelected()) {
			EventBusProvider.getInstance().post(
					new OnClickToolbarSharingEvent(view, mCover.mEditionId));
		}
	}

	public void onClickToolbarHelp(View view) {
		// Unlike handleOpenHelp, this opens help on every tap and does not touch the preference.
		startActivity(new Intent(this, HelpReaderActivity.class));
		FlurryHelper.logEvent("show_help", "reader");
	}

	public void onClickToolbarHome(View view) {
		finish();
	}

	public void onClickShareFacebook(View view) {
		EventBusProvider.getInstance().post(new FacebookShareEvent());
	}

	public void onClickShareMail(View view) {
		ActivityLauncher.launchMailForEditionSharing(this, mCover.mTitle);
		FlurryHelper.logEvent("share_email", "reader");
	}

	public void onClickShareAll(View view) {
		ActivityLauncher.launchEditionSharing(this, mCover.mTitle);
		FlurryHelper.logEvent("share_all", "reader");
	}

	public void onClickPurchaseEdition(View view) {
		// The outcome arrives later, either through onActivityResult or as a purchase success or
		// failure event on the bus.
		InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover, this);
		FlurryHelper.logReaderEvent("tap_purchase", mCover);
	}

	/**
	 * 
	 * 
	 * END of ReaderToolbarFragment Events
	 */

	@Subscribe
	public void onPurchaseSuccess(PurchaseSuccessEvent event) {
		Toaster.toastLong(R.string.toast_purchase_success);
		// Restarts the download so the now purchased content is fetched.
		startEditionDownload();
		handleLogFlurryPurchaseSuccess(event);
	}

	private void handleLogFlurryPurchaseSuccess(PurchaseSuccessEvent event) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("inAppBillingReceipt", event.mReceiptJson);
		// Only PurchaseType.COVER counts as a single purchase; every other type is logged as a
		// subscription.
		if (event.mType == PurchaseType.COVER) {
			FlurryHelper.logEvent("transaction_purchase_complete", params);
		} else {
			FlurryHelper.logEvent("transaction_subscription_complete", params);
		}
	}

	@Subscribe
	public void onPurchaseFailed(PurchaseFailedEvent event) {
		Toaster.toastLong(R.string.toast_product_invalid);
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
		UiUtils.dismissKeyboard(this);
		startEditionDownload();
		FlurryHelper.logEvent("transaction_voucher_code_complete", "reader");
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onUserRequestSuccess(UserRequestSuccessEvent event) {
		UiUtils.dismissKeyboard(this);
		startEditionDownload();
	}

	public void onClickBackToKiosk(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Lets the Google billing helper finish a purchase flow that returned through this
		// activity.
		tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, intent);
	}

	private void tryHandleGooglePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent) {
		try {
			handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
		} catch (ApiNotInitializedException e) {
			// An uninitialized billing API is reported to the user as a toast instead of failing.
			Toaster.toastLong(e.getMessage());
		}
	}

	private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent) throws ApiNotInitializedException {
		InAppBillingHelper billingHelper = InAppBillingHelper.getInstance();
		// Only the Google billing implementation handles activity results; other helpers ignore
		// them.
		if (billingHelper instanceof GoogleInAppBillingHelper) {
			GoogleInAppBillingHelper googleBillingHelper = (GoogleInAppBillingHelper) billingHelper;
			googleBillingHelper.handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		tryUnregisterEventBus();
		// The static selected toolbar adapter is reset so the toolbar starts on the page list the
		// next time it is shown.
		ReaderToolbarFragment.mSelectedAdapterType = ToolbarAdapterType.PAGE;
		handlePauseForDownloadManager();
	}

	private void handlePauseForDownloadManager() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// Stops any running edition update and turns off persisting while the reader is not
		// visible.
		downloadManager.cancelEditionUpdaterIfRunning();
		downloadManager.setPersistingEnabled(false);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every finish call, including those from onCreate, so the timed events started
		// for the reader are always ended.
		FlurryHelper.endTimedEvent("reader_show_page");
		FlurryHelper.endTimedEvent("edition_open_reader");
		FlurryHelper.logReaderEvent("edition_close_reader", mCover);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is not called, so no instance state is saved
	}

	@Override
	public void onOpened() {
		// Opening the menu asks subscribers to scroll to the current page and flips the grip arrow
		// to point right.
		EventBusProvider.getInstance().post(new ScrollToPageEvent());
		setSliderGripArrowToRight();
	}

	private void setSliderGripArrowToRight() {
		((IconView) findViewById(R.id.slider_grip_button)).setText(R.string.icon_arrow_right);
	}

	@Override
	public void onClosed() {
		setSliderGripArrowToLeft();
		// The toolbar fragment is null when no cover was parsed, hence the check.
		if (mToolbarFragment != null) {
			mToolbarFragment.disableDeleteModeIfNeeded();
		}
	}

	private void setSliderGripArrowToLeft() {
		((IconView) findViewById(R.id.slider_grip_button)).setText(R.string.icon_arrow_left);
	}

	@Subscribe
	public void onClickSpecialInterest(SpecialInterestEvent event) {
		// The event decides whether the link opens in an external or the internal browser.
		if (event.mIsExternalLink) {
			Utils.openExternalBrowser(this, event.mUri);
		} else {
			Utils.openInternalBrowser(this, event.mUri);
		}
	}

	public void onClickJumpToPaymentButton(View view) {
		mReaderFragment.jumpToPaymentPage();
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "jumpToPaymentButton");
	}

	public void onClickToolbarPayment(View view) {
		mReaderFragment.jumpToPaymentPage();
		// Toggles the menu after jumping to the payment page.
		mSlidingMenu.toggle(true);
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "toolbarIcon");
	}

	@Subscribe
	public void onBookmarkDeleted(@SuppressWarnings("unused") BookmarkDeletedEvent event) {
		// A deleted bookmark changes both the reader's bookmark selection and the toolbar's list,
		// while an added one only refreshes the toolbar list.
		mReaderFragment.tryHandleBookmarkSelectionAsync();
		mToolbarFragment.refreshBookmarksIfPossible();

	}

	@Subscribe
	public void onBookmarkAdded(@SuppressWarnings("unused") BookmarkAddedEvent event) {
		mToolbarFragment.refreshBookmarksIfPossible();
	}

}
