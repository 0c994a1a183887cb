/*
 * Shows one edition's pages in a swipeable pager and reacts to reading, download and toolbar
 * events. The cover comes from the activity intent and the edition from the database; with no
 * cover only an error view is shown and no events are received. Page selection converts pager
 * positions to page indices, stores the index, updates the payment, bookmark and download state,
 * and one second later loads a sharper bitmap. Bus events registered between onResume and onPause
 * swap in a freshly parsed edition, refresh the current page as files arrive, and send hotzone
 * taps to a handler chosen by widget type.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FragmentNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.PmxBookmarkButton;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.ProgressCircleView;
import com.zaltafen.server.communication.tools.ETagCache;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pager positions and page indices are equal in portrait; in landscape one position holds a
 * two-page spread, so the two helpers below convert between them.
 */
public class ReaderFragment extends BaseFragment implements OnPageLoadedListener, ViewPager.OnPageChangeListener {

	private static final String LOG_TAG = ReaderFragment.class.getSimpleName();

	/**
	 * Parsed from the "cover" intent extra. Null means the fragment shows its error view and never
	 * registers on the event bus.
	 */
	private Cover mCover;
	/**
	 * Loaded from the database at view creation and replaced whenever the download manager reports
	 * this cover's edition. It can be null until then.
	 */
	private Edition mEdition;

	private DownloadManager mDownloadManager;

	private View mLayout;
	private SlidingMenu mSlidingMenu;
	private ReaderPageViewAdapter mViewPagerAdapter;
	private PmxViewPager mViewPager;

	private DownloadProgressBar mDownloadProgressBar;

	private View mJumpToPaymentButton;
	private PmxBookmarkButton mBookmarkButton;

	/**
	 * Holds the previous scroll state: onPageScrollStateChanged reads it before storing the new
	 * one.
	 */
	private int mScrollState;
	/**
	 * Counts reload attempts after a failed page load; see handleReloadLowQualityImage.
	 */
	private int mPageLoadFailedCounter;

	/**
	 * Set once at view creation and never cleared, unlike the "search_result" extra, which is
	 * removed after its first use.
	 */
	private boolean mIsOpenedBySearch;
	/**
	 * Captured once at view creation and used by every position and index conversion.
	 */
	private boolean mIsPortrait;

	private TimerTask mDelayedActionsTask;
	/**
	 * One timer, and so one background thread, shared by all delayed page actions until onDestroy.
	 */
	private Timer mDelayedActionsTimer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same manager instance is queried for running downloads and asked to prioritise
		// pages.
		mDownloadManager = DownloadManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.reader_fragment, null);
		mIsPortrait = Utils.isDeviceInPortrait();

		// Order matters: the cover must be parsed before the edition lookup, and both before the
		// views, which branch on whether a cover exists.
		initIntentExtras();
		initIsOpenedBySearch();
		tryInitEdition();
		handleInitViews();

		return mLayout;
	}

	private void initIntentExtras() {
		if(isAdded()) {
			Bundle extras = getActivity().getIntent().getExtras();
			if(extras != null) {
				// Without extras mCover stays null and handleInitViews falls back to the error
				// view.
				tryInitCover(extras);
			}
		}
	}

	private void tryInitCover(Bundle extras) {
		try{
			initCover(extras);
		}
		catch(Exception e) {
			// Any parse failure leaves mCover null, which leads to the error view.
			Log.e(LOG_TAG, ":: tryInitCover ::", e);
		}
	}

	private void initCover(Bundle extras) throws Exception {
		String coverAsString = extras.getString("cover");
		mCover = GsonHelper.parseCoverFromJson(coverAsString);
	}

	private void initIsOpenedBySearch() {
		Activity activity = getActivity();

		if(activity != null) {
			String searchResultAsJson = activity.getIntent().getStringExtra("search_result");
			mIsOpenedBySearch = !TextUtils.isEmpty(searchResultAsJson);
		}
	}

	private void tryInitEdition() {
		try {
			initEdition();
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryInitEdition ::" + e.getMessage());
		}
	}

	private void initEdition() throws EditionNotFoundException {
		if(mCover != null) {
			// If the lookup throws, mEdition stays null until an EditionParsedEvent or
			// EditionDidNotChangeEvent supplies it.
			mEdition = DatabaseHelper.getEdition(mCover.mEditionId);
		}
	}

	private void handleInitViews() {
		if(mCover == null) {
			initViewsWithoutCover();
		}
		else {
			initViewsWithCover();
		}
	}

	private void initViewsWithoutCover() {
		// Error state: the progress circle stops spinning and shows an icon and a message in place
		// of pages.
		ProgressCircleView progressCircle = (ProgressCircleView) mLayout.findViewById(R.id.reader_page_progress_circle);
		TextView progressText = (TextView) mLayout.findViewById(R.id.reader_page_progress_text);

		progressCircle.stopRotateAnimation();
		progressCircle.setIcon(R.string.icon_sad_smily);
		progressCircle.setTextColor(getResources().getColor(R.color.white));

		progressText.setText(R.string.error_init_reader_fragment);
	}

	private void initViewsWithCover() {
		initBackgroundColor();
		initBookmarkButton();
		// The pager has to exist before initSlidingMenu ignores it and before initViewPagerAdapter
		// attaches an adapter to it.
		initViewPager();
		initSlidingMenu();
		initViewPagerAdapter();
		initJumpToPaymentButton();
	}

	private void initBackgroundColor() {
		mLayout.findViewById(R.id.reader_fragment_container).
				setBackgroundColor(PreferencesHelper.getReaderBackgroundColor());
	}

	private void initBookmarkButton() {
		mBookmarkButton = (PmxBookmarkButton) mLayout.findViewById(R.id.page_bookmark_button);
	}

	private void initSlidingMenu() {
		mSlidingMenu = ((ReaderActivity)getActivity()).getSlidingMenu();
		// The sliding menu then ignores swipe gestures over the pager, so a swipe turns pages. The
		// menu is opened from handleOpenMenu instead.
		mSlidingMenu.addIgnoredView(mViewPager);
	}

	private void initViewPager() {
		mViewPager = (PmxViewPager) mLayout.findViewById(R.id.reader_fragment_view_pager);
		mViewPager.setOnPageChangeListener(this);
	}

	private void initViewPagerAdapter() {
		// The adapter is built with the edition as it stands now, possibly null; refreshEdition
		// replaces it later.
		mViewPagerAdapter = new ReaderPageViewAdapter(getFragmentManager(), mContext, mEdition);
		mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {

			@Override
			public void onZoomChanged(ZoomMode zoomMode) {
				mBookmarkButton.animateIfAllowed(zoomMode);
				// Paging is allowed only while zoomed out, so panning a zoomed page does not flip
				// to the next page.
				mViewPager.setPagingEnabled(zoomMode.equals(ZoomMode.ZOOMED_OUT) ? true : false);
			}
		});
		mViewPager.setAdapter(mViewPagerAdapter);
	}

	private void initJumpToPaymentButton() {
		mJumpToPaymentButton = mLayout.findViewById(R.id.reader_jump_to_payment_page_button);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration is paired with the unregistration in onPause; both are skipped when there
		// is no cover.
		tryRegisterEventBusIfPossible();
		// Refreshes the progress bar after the fragment returns to the foreground. It does nothing
		// while mEdition is null.
		updateDownloadProgressBar();
	}

	private void tryRegisterEventBusIfPossible() {
		if(mCover != null) {
			tryRegisterEventBus();
		}
	}

	private void selectPageByIndex(int pageIndex) {
		int position = convertPageIndexToViewPagerPosition(pageIndex);
		// Also used for jumps from search results, links and toolbar clicks. onPageSelected then
		// runs the same selection steps as a swipe, as long as the position actually changes.
		mViewPager.setCurrentItem(position);
	}

	// In landscape the first page stands alone, every further position shows two pages
	private int convertPageIndexToViewPagerPosition(int pageIndex) {
		if(!mIsPortrait) {
			if(pageIndex == 0)
				pageIndex = 0;
			else {
				// Examples in landscape: index 1 or 2 gives position 1, index 3 or 4 gives
				// position 2. Each odd index opens the spread it shares with the even index after
				// it. The payment page (index = page count) follows the last spread like an odd
				// index, also when the page count is even.
				if(((pageIndex % 2) == 0) && pageIndex < mEdition.getPagesCount()) {
					pageIndex = pageIndex / 2;
				}
				else {
					pageIndex = ((pageIndex / 2) + 1);
				}
			}
		}

		// In portrait the index is returned unchanged.
		return pageIndex;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		handleScrollState(state);
		// handleScrollState must run before this assignment so that it still sees the previous
		// state.
		mScrollState = state;
	}

	private void handleScrollState(int state) {
		if(state == ViewPager.SCROLL_STATE_IDLE) {
			// Going idle straight from dragging, with no settling in between, means the drag did
			// not turn the page. This happens, for example, when swiping past an edge.
			handleOpenMenu();
		}
	}

	private void handleOpenMenu() {
		// The menu is toggled only on that drag-without-page-change, only past the first page and
		// never in a preview edition.
		if(!isScrollStateSettling() && (mEdition.getCurrentPageIndex(0) > 0) && !isPreview()) {
			mSlidingMenu.toggle();
		}
	}

	private boolean isScrollStateSettling() {
		return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
	}

	private boolean isPreview() {
		return mEdition != null && mEdition.mIsPreview;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
							   int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		setPageSelected(position);
		startDelayedActions();
	}

	private void setPageSelected(int viewPagerPosition) {
		// The stored index uses the same conversion as the edition, so a landscape position of 3
		// is stored as page index 5.
		AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, convertViewPagerPositionToPageIndex(viewPagerPosition));
		// The edition's current page must be updated first: the payment, bookmark, download and
		// analytics steps below all read it.
		setPageToEditionByPosition(viewPagerPosition);
		handlePaymentPageIfPossible();
		handlePaymentButtonVisibility();
		setToolbarPageSelected(viewPagerPosition);
		setPageToHighPriorityDownloadIfNeeded();
		handleLogFlurryEventShowPage();
	}

	private void setPageToEditionByPosition(int viewPagerPosition) {
		int pageIndex = convertViewPagerPositionToPageIndex(viewPagerPosition);
		mEdition.setCurrentPage(pageIndex);
	}

	private int convertViewPagerPositionToPageIndex(int viewPagerPosition) {
		// Landscape: position 0 is index 0, and any other position p is 2p − 1, the left page of
		// the spread. For example, position 2 gives index 3. Portrait returns the position
		// unchanged.
		return !mIsPortrait
				? viewPagerPosition == 0
				? 0
				: (viewPagerPosition * 2) - 1
				: viewPagerPosition;
	}

	private void handlePaymentPageIfPossible() {
		if(mEdition != null) {
			handlePaymentPage();
		}
	}

	private void handlePaymentPage() {
		// On the payment page the bookmark and jump buttons are hidden and a payment view is
		// logged, tagged "search" or "pageSlide". Any other page refreshes the bookmark button.
		if(mEdition.isCurPagePayment()) {
			mBookmarkButton.hide();
			handleSetPaymentTitleToOpenedBySearch();
			hideJumpToPaymentButton();
			handleLogPaymentPage();
		} else {
			handleBookmarkButton();
		}
	}

	private void hideJumpToPaymentButton() {
		mJumpToPaymentButton.setVisibility(View.GONE);
	}

	private void handleSetPaymentTitleToOpenedBySearch() {
		if(isOpenedBySearch()) {
			setPaymentTitleToOpenedBySearch();
		}
	}

	private void setPaymentTitleToOpenedBySearch() {
		EventBusProvider.getInstance().post(new ChangePaymentPageTitleEvent(R.string.paymentpage_search_text));
	}

	private boolean isOpenedBySearch() {
		return mIsOpenedBySearch;
	}

	private void handleLogPaymentPage() {
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, isOpenedBySearch() ? "search" : "pageSlide");
	}

	private void handleBookmarkButton() {
		handleBookmarkPositionInLandscape();
		showBookmarkButtonIfAllowed();
		tryHandleBookmarkSelectionAsync();
	}

	private void handleBookmarkPositionInLandscape() {
		if(isLastPageInLandscape()) {
			// A lone last page in landscape needs a different bookmark position. The first page is
			// excluded, so a one-page edition keeps the normal position.
			mBookmarkButton.setLastPagePosition();
		}
		else {
			mBookmarkButton.setNormalPagePosition();
		}
	}

	private boolean isLastPageInLandscape() {
		return !mIsPortrait
				&& mEdition.isCurrentPageLastPage()
				&& !mEdition.isCurrentPageFirstPage();
	}

	public void showBookmarkButtonIfAllowed() {
		mBookmarkButton.showIfAllowed();
	}

	public void tryHandleBookmarkSelectionAsync() {
		try {
			handleBookmarkSelectionAsync();
		}
		catch (PageNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleBookmarkSelectionAsync ::", e);
		}
	}

	private void handleBookmarkSelectionAsync() throws PageNotFoundException {
		// The database answer arrives in the callback, which sets the button's selected state to
		// match the stored bookmark.
		AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(), new AutomatikInvokerTaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Boolean isBookmarked) {
				mBookmarkButton.setSelected(isBookmarked);
			}
		});
	}

	private void handlePaymentButtonVisibility() {
		// The jump-to-payment button appears only in a preview edition and only while the payment
		// page itself is not shown.
		if(isPreview() && !mEdition.isCurPagePayment()) {
			mJumpToPaymentButton.setVisibility(View.VISIBLE);
		} else {
			mJumpToPaymentButton.setVisibility(View.GONE);
		}
	}

	private void setToolbarPageSelected(int position) {
		// Toolbar listeners receive a page index, not a pager position.
		EventBusProvider.getInstance().post(new PageSelectedEvent(convertViewPagerPositionToPageIndex(position)));
	}

	private void setPageToHighPriorityDownloadIfNeeded() {
		// Prioritising is only useful while this edition is still downloading.
		if(mDownloadManager.isDownloadRunning(mEdition.mId)) {
			trySetPageToHighPriorityDownload();
		}
	}

	private void trySetPageToHighPriorityDownload() {
		try {
			setPageToHighPriorityDownload(mEdition.getCurrentPageId());
		}
		catch (PageNotFoundException e) {
			Log.e(LOG_TAG, ":: trySetPageToHighPriorityDownload ::" + e, e);
		}
	}

	private void setPageToHighPriorityDownload(long pageId) throws PageNotFoundException {
		if(mIsPortrait) {
			mDownloadManager.setPageToHighPriority(pageId);
		}
		else {
			// A landscape spread shows the current page and the next one, so both are moved up in
			// the download queue.
			mDownloadManager.setPageToHighPriority(pageId);
			mDownloadManager.setPageToHighPriority(mEdition.getPageIdOfPageNextToCurrentPage());
		}
	}

	private void handleLogFlurryEventShowPage() {
		// The running "reader_show_page" timed event is ended on every selection; a new one is
		// logged only for non-payment pages.
		FlurryHelper.endTimedEvent("reader_show_page");

		if(!mEdition.isCurPagePayment()) {
			FlurryHelper.logReaderEvent("reader_show_page", mEdition);
		}
	}

	private void startDelayedActions() {
		if(mViewPagerAdapter != null) {
			// An earlier task is cancelled only when its scheduledExecutionTime() returns 0;
			// otherwise it stays scheduled next to the new one.
			if(mDelayedActionsTask != null && mDelayedActionsTask.scheduledExecutionTime() == 0) {
				mDelayedActionsTask.cancel();
			}

			mDelayedActionsTask = new TimerTask() {

				@Override
				public void run() {
					animateWidgetsAndLoadHighQualityPageOnUIThread();
				}
			};

			// The task runs on the timer's thread, hence the hop to the UI thread below.
			mDelayedActionsTimer.schedule(mDelayedActionsTask, DateUtils.SECOND_IN_MILLIS);
		}
	}

	private void animateWidgetsAndLoadHighQualityPageOnUIThread() {
		// The timer fires up to a second after selection, when the fragment may already be
		// detached and getActivity() may return null.
		if(isAdded()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tryAnimateWidgetsAndLoadHighQualityPage();
				}
			});
		}
	}


	private void tryAnimateWidgetsAndLoadHighQualityPage() {
		try {
			animateWidgetsAndLoadHighQualityPage();
		} catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryAnimateWidgetsAndLoadHighQualityPage ::", e);
		}
	}

	private void animateWidgetsAndLoadHighQualityPage() throws FragmentNotFoundException {
		// Throws FragmentNotFoundException when the adapter has no current PageFragment; the
		// caller logs it.
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

		fragment.animateWidgetsControls();

		if(!fragment.mImageView.mIsHighQuality) {
			// Reloads the page with sample size 1, with this fragment as listener, so
			// onPageBitmapLoaded runs when it completes.
			loadBitmapWithListener(fragment, 1, false);
		}
	}

	@Override
	public void onPageBitmapLoaded(ImageZoomView pageImage) {
		tryHidePageProgressContainer();
		handleBookmarkButtonPosition(pageImage);
		// A search-result extra still present in the intent is applied here, once the first page
		// bitmap is on screen.
		handleIfOpenedBySearch();
	}

	private void tryHidePageProgressContainer() {
		try {
			hidePageProgressContainer();
		} catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHidePageProgressContainer ::", e);
		}
	}

	public void hidePageProgressContainer() throws FragmentNotFoundException {
		PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		currentFragment.handleEmptyPageViewsVisibility();
	}

	private void handleBookmarkButtonPosition(ImageZoomView pageImage) {
		// The button's position is calculated only once, from the first page image that loads, and
		// then animated in unless the payment page is showing.
		if(!mBookmarkButton.isPositionSet()) {
			mBookmarkButton.calcPosition(pageImage);
			handleBookmarkPositionInLandscape();
			handleBookmarkButtonInAnimation();
		}
	}

	private void handleBookmarkButtonInAnimation() {
		if (!mEdition.isCurPagePayment()) {
			mBookmarkButton.animateInIfAllowed();
		}
	}

	private void handleIfOpenedBySearch() {
		SearchResult searchResult = getSearchResultFromIntent();

		if(searchResult != null) {
			setPaymentTitleToOpenedBySearch();
			handleSearchResultDisplay(searchResult);
		}
	}

	private SearchResult getSearchResultFromIntent() {
		if(isAdded()) {
			Intent intent = getActivity().getIntent();
			String searchResultAsJson = intent.getStringExtra("search_result");

			if(!TextUtils.isEmpty(searchResultAsJson)) {
				SearchResult result = GsonHelper.parseSearchResultFromJson(searchResultAsJson);
				// The extra is removed so the result is applied only once, on whichever comes
				// first: an edition event or a bitmap load.
				intent.removeExtra("search_result");
				return result;
			}
		}

		return null;
	}

	private void handleSearchResultDisplay(SearchResult searchResult) {
		// Selects the page first, then optionally opens the article, then highlights the matching
		// text widget in the current page fragment.
		selectPageByIndex(searchResult.mPageIndex);
		handleOpenArticleActivityIfAllowed(searchResult.mTextWidgetId, searchResult.mArticleText);
		tryShowTextHotzoneOfSearchResult(searchResult);
	}

	private void tryShowTextHotzoneOfSearchResult(SearchResult searchResult) {
		try {
			showTextHotzoneOfSearchResult(searchResult);
		} catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryShowTextHotzoneOfSearchResult ::", e);
		}
	}

	private void showTextHotzoneOfSearchResult(SearchResult searchResult) throws FragmentNotFoundException {
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		fragment.animateSearchResult(searchResult.mTextWidgetId);
	}

	private void handleOpenArticleActivityIfAllowed(long widgetId, String articleText) {
		if(isOpenArticleAllowed()) {
			handleOpenArticleActivity(widgetId, articleText);
			FlurryHelper.logOpenTextEvent(mEdition, widgetId);
		}
	}

	private boolean isOpenArticleAllowed() {
		// Article mode needs a branding switch, an attached fragment and a page other than the
		// payment page.
		return Branding.getBoolean("reader_text_mode_enabled")
				&& isAdded()
				&& !mEdition.isCurPagePayment();
	}

	private void handleOpenArticleActivity(long widgetId, String articleText) {
		// While the edition updater runs, the article is opened with the text already in hand
		// rather than by widget id.
		if (mDownloadManager.isEditionUpdaterRunning()) {
			ActivityLauncher.launchArticleActivity(mContext, articleText);
		}
		else {
			ActivityLauncher.launchArticleActivity(mContext, widgetId);
		}
	}

	@Override
	public void onPageLoadingFailed() {
		tryHandleReloadLowQualityImage();
	}

	private void tryHandleReloadLowQualityImage() {
		try {
			handleReloadLowQualityImage();
		}
		catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleReloadLowQualityImage ::", e);
		}
	}

	private void handleReloadLowQualityImage() throws FragmentNotFoundException {
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

		// Two retries at sample size 2, without a listener. Trace: first failure 0→1, reload;
		// second 1→2, reload; third failure resets to 0 with no reload, so the next failure starts
		// the cycle again.
		if(mPageLoadFailedCounter < 2) {
			++mPageLoadFailedCounter;
			loadBitmapWithoutListener(fragment, 2, false);
		}
		else {
			mPageLoadFailedCounter = 0;
		}
	}

	private void showShortToast(int stringResId) {
		toastShort(stringResId);
	}

	@Subscribe
	public void onEditionParsed(EditionParsedEvent event) {
		handleResponseFromDownloadManager(event.mEdition);
	}

	private void handleResponseFromDownloadManager(Edition editionInDownload) {
		// Events for other editions are ignored, since the download manager can report several
		// editions.
		if(editionInDownload.mId == mCover.mEditionId) {
			hideReaderProgessContainer();
			// The edition has to be set before the steps below: they read mEdition and its page
			// count.
			setEditionAndRefreshViewPager(editionInDownload);
			handlePaymentButtonVisibility();
			// The bar's maximum is set asynchronously, so mDownloadProgressBar stays null until
			// that callback has run.
			initDownloadProgressBar();
			handleIfOpenedBySearch();
		}
	}

	public void hideReaderProgessContainer() {
		mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
	}

	public void setEditionAndRefreshViewPager(Edition edition) {
		// The new edition takes over the current page of the old one before mEdition is replaced,
		// so a refresh keeps the reader where it was.
		trySetCurrentPageToEdition(edition);
		mEdition = edition;
		refreshViewPagerIfPossible();
	}

	private void trySetCurrentPageToEdition(Edition edition) {
		try {
			edition.setCurrentPage(getCurrentPage());
		} catch (PageNotFoundException e) {
			// The old edition's current page could not be supplied, so the old edition's payment
			// state is applied and the new edition may move to its payment page. The old mEdition
			// is still in place at this point.
			Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
			handlePaymentPageIfPossible();
			edition.setCurrentPageToPaymentIfNeeded();
		} catch (Exception e) {
			// On first load mEdition is null, so getCurrentPage throws EditionNotFoundException,
			// which ends up here and is only logged.
			Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::", e);
		}
	}

	private Page getCurrentPage() throws PageNotFoundException, EditionNotFoundException {
		if(mEdition == null) {
			throw new EditionNotFoundException();
		}

		return mEdition.getCurrentPage();
	}

	private void refreshViewPagerIfPossible() {
		if(mViewPagerAdapter != null) {
			refreshViewPager();
		}
	}

	private void refreshViewPager() {
		mViewPagerAdapter.refreshEdition(mEdition);
		// An edition with no current page starts at position 0, which is page index 0.
		setInitialCurrentPageIfNeeded();
		handleCurrentPageSelection();
		// This must come after the selection: it relies on getCurrentPageIndex, whose intent extra
		// is consumed by then.
		handleFirstPageInitialisation();
	}

	private void setInitialCurrentPageIfNeeded() {
		if(!mEdition.isCurrentPageSet()) {
			setPageToEditionByPosition(0);
		}
	}

	private void handleCurrentPageSelection() {
		int pageIndex = getCurrentPageIndex();
		persistPageIndexIfZero(pageIndex);
		selectPageByIndex(pageIndex);
	}

	private int getCurrentPageIndex() {
		// The -1 default marks "no page_index extra", so any value of -1 or below falls back to
		// the edition.
		int pageIndex = getPageIndexFromIntent(-1);

		if(pageIndex <= -1) {
			// The payment page's index is the page count. For example, with 10 pages it is 10,
			// which in landscape maps to position 6, after the spread holding page 9.
			pageIndex = mEdition.isCurPagePayment() ? mEdition.getPagesCount() : mEdition.getCurrentPageIndex(0);
		}

		return pageIndex;
	}

	private int getPageIndexFromIntent(int defaultIndex) {
		if(isAdded()) {
			Intent intent = getActivity().getIntent();
			defaultIndex = intent.getIntExtra("page_index", defaultIndex);
			// The extra is consumed so that later refreshes do not jump back to the page the
			// activity was opened with.
			intent.removeExtra("page_index");
		}

		return defaultIndex;
	}

	private void persistPageIndexIfZero(int pageIndex) {
		// Selecting index 0 leaves the pager at position 0. ViewPager reports no selection when
		// the item does not change, so the store done by setPageSelected is repeated here.
		if(pageIndex == 0) {
			mEdition.setCurrentPage(0);
			AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, 0);
		}
	}

	private void handleFirstPageInitialisation() {
		// For the same reason the bookmark state and delayed actions for the first page are
		// started here. The intent extra is already gone, so this reads the edition's own index.
		if(getCurrentPageIndex() == 0) {
			tryHandleBookmarkSelectionAsync();
			startDelayedActions();
		}
	}

	private void initDownloadProgressBar() {
		mEdition.getDownloadableFilesCountAsync(new AutomatikInvokerTaskListener<Integer>() {

			@Override
			public void onTaskFinished(Integer filesCount) {
				mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_download_progress_bar);
				// The maximum is the number of downloadable files. For example, 40 files give max
				// 40, and the bar hides once 40 are on disk.
				mDownloadProgressBar.setMax(filesCount);
			}
		});
	}

	@Subscribe
	public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
		// An unchanged edition is handled exactly like a freshly parsed one, so the reader still
		// opens.
		handleResponseFromDownloadManager(event.mEdition);
	}

	@Subscribe
	public void onEditionPersistingFailed(EditionPersistingFailedEvent event) {
		toastLong(R.string.toast_error_persist_edition_failed);
		// The cached ETag for the edition request URL is removed, so a later request does not
		// reuse it.
		ETagCache.removeETag(mCover.mEditionRequestUrl);
	}

	@Subscribe
	public void onEditionRequestFailed(EditionRequestFailedEvent event) {
		toastLong(R.string.toast_error_edition_request_failed, event.mMessage);
		ETagCache.removeETag(mCover.mEditionRequestUrl);
	}

	@Subscribe
	public void onEditionDownloadInitialized(EditionDownloadInitializedEvent event) {
		if(isOpenedBySearch()) {
			// A search may target a page that has not downloaded yet, so it is prioritised as soon
			// as the download starts.
			trySetPageToHighPriorityDownload();
		}
	}

	@Subscribe
	public void onPageDownloaded(PageDownloadedEvent event) {
		if(belongsEventToCurrentEdition(event)) {
			handleDownloadedPage();
		}
	}

	private boolean belongsEventToCurrentEdition(DownloadEvent event) {
		boolean belongs = false;

		try {
			// Any exception, including one from getEditionId, counts as "not this edition".
			belongs = mEdition != null && event.getEditionId() == mEdition.mId ? true : false;
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: belongsEventToCurrentEdition ::", e);
		}

		return belongs;
	}

	private void handleDownloadedPage() {
		tryRefreshPage();
		updateDownloadProgressBar();
	}

	private void tryRefreshPage() {
		try {
			refreshPage();
		} catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryRefreshPage ::", e);
		}
	}

	private void refreshPage() throws FragmentNotFoundException {
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

		fragment.animateWidgetsControls();

		// Only a page without its high-quality bitmap is reloaded, so repeated download events do
		// not decode the same page again.
		if(!fragment.isHighQualityLoaded()) {
			loadBitmapWithListener(fragment, 1, false);
		}
	}

	public void loadBitmapWithListener(PageFragment fragment, int inSampleSize, boolean animate) {
		loadBitmap(fragment, inSampleSize, animate, this);
	}

	private void loadBitmap(PageFragment fragment, int inSampleSize,
							boolean animate, OnPageLoadedListener listener) {

		// Nothing is loaded when the files are missing, when the view already has conflicting
		// work, or when the page fragment is detached.
		if(isAllowedToLoadPage(fragment) && fragment.isAdded()) {
			ImageZoomView imageView = fragment.mImageView;

			PageBitmapWorkerTask task = new PageBitmapWorkerTask(imageView, inSampleSize, animate);
			task.setOnPageLoadedListener(listener);

			// The current picture becomes the placeholder, so the page keeps showing while the new
			// bitmap decodes. It may be null.
			Bitmap placeHolderBitmap = createPlaceHolderBitmap(imageView);
			// The drawable carries the task, which lets cancelPotentialWork find work already
			// running on this view.
			AsyncDrawable<PageBitmapWorkerTask> pageAsyncDrawable = new AsyncDrawable<PageBitmapWorkerTask>(getResources(), placeHolderBitmap, task);

			imageView.setImageDrawable(pageAsyncDrawable);
			// Passing 0 for both specs measures the view unconstrained, with the new drawable.
			imageView.measure(0, 0);

			// Both paths go to the task. The second is null for a page shown alone.
			String[] pages = { fragment.mPrimeImagePath, fragment.mSecondImagePath};

			Utils.executeBackgroundTask(task, pages);
		}
	}

	private void loadBitmapWithoutListener(PageFragment fragment, int inSampleSize, boolean animate) {
		loadBitmap(fragment, inSampleSize, animate, null);
	}

	private Bitmap createPlaceHolderBitmap(ImageZoomView imageView) {
		Bitmap placeHolderBitmap = null;

		// With no drawable yet there is nothing to copy, and the result is null.
		if(imageView.getDrawable() != null) {
			imageView.setDrawingCacheEnabled(true);
			placeHolderBitmap = imageView.getDrawingCache(true);

			if(placeHolderBitmap == null) {
				try  {
					// Used when the drawing cache returns nothing. createBitmap rejects a width or
					// height of 0 or less, which the generic catch below logs.
					placeHolderBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(placeHolderBitmap);
					imageView.draw(canvas);
				}
				catch(OutOfMemoryError e) {
					Log.e(LOG_TAG, "OutOfMemoryError while loading placeholder bitmap");
				}
				catch(Exception e) {
					Log.e(LOG_TAG, "Error while loading placeholder bitmap - width or height was <= 0");
				}
			}
		}

		return placeHolderBitmap;
	}

	private boolean isAllowedToLoadPage(PageFragment fragment) {
		return mIsPortrait
				? isAllowedToLoadPageInPortrait(fragment)
				: isAllowedToLoadPageInLandscape(fragment);
	}

	private boolean isAllowedToLoadPageInPortrait(PageFragment fragment) {
		// A null prime path counts as present; only a real path must exist on disk.
		boolean diskExists = fragment.mPrimeImagePath != null ?
				FileHelper.isFile(fragment.mPrimeImagePath) ? true : false : true;

		// Called for its side effect on any running task on this view, as well as for its result.
		boolean noWorkerTask = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath, fragment.mImageView);

		return diskExists && noWorkerTask ? true : false;
	}

	private boolean isAllowedToLoadPageInLandscape(PageFragment fragment) {
		boolean firstPageDiskExists = fragment.mPrimeImagePath != null ?
				FileHelper.isFile(fragment.mPrimeImagePath) ? true : false : true;

		boolean firstPageNoWorkerTask = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath, fragment.mImageView);

		if(fragment.mPrimeImagePath == null) {
			// With no prime image the spread is loaded only when the current page is the first
			// page, or when no edition is known yet.
			return mEdition == null ? firstPageNoWorkerTask : mEdition.isCurrentPageFirstPage() && firstPageNoWorkerTask ? true : false;
		}
		else {
			if(fragment.mSecondImagePath == null) {
				return firstPageDiskExists && firstPageNoWorkerTask ? true : false;
			}
			else {
				// A full spread needs both image files on disk. Only the prime path is checked for
				// running work.
				boolean secondPageDiskExists = FileHelper.isFile(fragment.mSecondImagePath);
				return firstPageDiskExists && secondPageDiskExists && firstPageNoWorkerTask ? true : false;
			}
		}
	}

	private void updateDownloadProgressBar() {
		if(mEdition != null) {
			FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition.mId, new AutomatikInvokerTaskListener<Integer>() {

				@Override
				public void onTaskFinished(Integer filesOnDisk) {
					updateDownloadProgressBar(filesOnDisk);
				}
			});
		}
	}

	private void updateDownloadProgressBar(int progress) {
		if(mDownloadProgressBar != null) {
			// Example: with a max of 40, 25 files on disk show the bar animating to 25, and 40 or
			// more hide it.
			if (progress >= mDownloadProgressBar.getMax()) {
				mDownloadProgressBar.hide();
			} else {
				mDownloadProgressBar.show();
				mDownloadProgressBar.animateProgress(progress);
			}
		}
	}

	@Subscribe
	public void onPageDownloadFailed(PageDownloadFailedEvent event) {
		
	}
	
	@Subscribe
	public void onWidgetDownloaded(WidgetDownloadedEvent event) {
		if(belongsEventToCurrentEdition(event)) {
			handleDownloadedWidget(event);
		}
	}

	private void handleDownloadedWidget(WidgetDownloadedEvent event) {
		// Widgets count toward the same file total as pages, so a downloaded widget also advances
		// the bar.
		updateDownloadProgressBar();
	}
	
	@Subscribe
	public void onWidgetDownloadFailed(WidgetDownloadFailedEvent event) {
		
	}

	@Subscribe
	public void onHotzoneClicked(HotzoneClickEvent event) {
		tryOpenWidget(event.getWidgetId());
	}

	private void tryOpenWidget(long widgetId) {
		try {
			openWidget(DatabaseHelper.getWidget(widgetId));
		}
		catch (WidgetNotFoundException e) {
			Log.e(LOG_TAG, " :: tryOpenWidget :: ", e);
		}
	}

	private void openWidget(Widget widget) {
		// Opening any widget other than a video first clears the video views on the current page.
		// Failures are only logged, so the widget still opens.
		tryRemoveAllVideoViewsIfNeeded(widget);

		switch(widget.getType()) {
			case TEXT:
				handleOpenArticleActivityIfAllowed(widget.mId, widget.mContent);
				break;

			case IMAGE:
				openImageGallery(widget);
				break;

			case IMAGE_CLIPPING:
				openImageClipping(widget);
				break;

			case VIDEO:
				tryOpenVideo(widget);
				break;

			case AUDIO:
				tryOpenAudio(widget);
				break;

			case CLASSIC:
			case GALLERY:
			case MAPS:
				openWidgetActivity(widget);
				break;

			case PAGE:
				tryHandlePageLink(widget);
				break;

			case URL_INTERN:
			case URL_EXTERN:
			case FACEBOOK:
			case TWITTER:
			case YOUTUBE:
				handleUrlWidget(widget);
				break;

			case EMAIL:
				openMailActivity(widget);
				break;

			default:
				handleDefaultWidget(widget);
		}
	}

	private void tryRemoveAllVideoViewsIfNeeded(Widget widget) {
		try {
			removeAllVideoViewsIfNeeded(widget);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: tryRemoveAllVideoViewsIfNeeded ::", e);
		}
	}

	private void removeAllVideoViewsIfNeeded(Widget widget) throws Exception {
		if (widget.getType() != WidgetType.VIDEO) {
			PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
			fragment.removeAllVideoViewsIfNeeded();
		}
	}

	private void openImageGallery(Widget widget) {
		if(isAdded()) {
			ActivityLauncher.launchImageGalleryActivity(mContext, widget.mId);
			FlurryHelper.logOpenImageEvent("page", mEdition, widget.mId);
		}
	}

	private void openImageClipping(Widget widget) {
		if(isAdded()) {
			ActivityLauncher.launchImageClippingActivity(mContext, widget.mId);
			FlurryHelper.logWidgetEvent(mEdition, widget);
		}
	}

	private void tryOpenVideo(Widget widget) {
		try {
			openVideo(widget);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: tryOpenVideo ::", e);
		}
	}

	private void openVideo(Widget widget) throws FragmentNotFoundException {
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		fragment.handleVideoView(widget);
		FlurryHelper.logWidgetEvent(mEdition, widget);
	}

	private void tryOpenAudio(Widget widget) {
		try {
			openAudio(widget);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: tryOpenAudio ::", e);
		}
	}

	private void openAudio(Widget widget) throws WidgetNotFoundException, FragmentNotFoundException {
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		fragment.handleAudioView(widget);
		FlurryHelper.logWidgetEvent(mEdition, widget);
	}

	private void openWidgetActivity(Widget widget) {
		if(isAdded()) {
			ActivityLauncher.launchWidgetActivity(mContext, widget.mId);
			FlurryHelper.logWidgetEvent(mEdition, widget);
			// The widget activity opens even without a network; the toast only tells the user.
			showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
		}
	}

	private void showToastIfNoNetwork(int stringResId) {
		if(!NetworkHelper.isNetworkAvailable()) {
			toastLong(stringResId);
		}
	}

	private void tryHandlePageLink(Widget widget) {
		try {
			handlePageLink(widget);
		}
		catch (NumberFormatException e) {
			Log.e(LOG_TAG, ":: tryHandlePageLink :: widget content is not a long: " + widget.mContent, e);
			Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
		}
	}

	private void handlePageLink(Widget widget) throws NumberFormatException {
		// The widget content must be a numeric page id. Other text throws NumberFormatException,
		// and the caller shows a corrupt-widget toast.
		trySelectPageById(Long.valueOf(widget.mContent));
		FlurryHelper.logWidgetEvent(mEdition, widget);
	}

	private void trySelectPageById(long pageId) {
		try {
			selectPageById(pageId);
		}
		catch(PageNotFoundException e) {
			// When the database has no such page and the edition is a preview, the reader jumps to
			// the payment page instead.
			jumpToPaymentPageIfPreview();
		}
	}

	private void jumpToPaymentPageIfPreview() {
		if(isPreview()) {
			jumpToPaymentPage();
		}
	}

	private void selectPageById(long pageId) throws PageNotFoundException {
		Page page = DatabaseHelper.getPage(pageId);
		// Goes through the same index-to-position conversion as every other jump.
		selectPageByIndex(page.mIndex);
	}

	private void handleUrlWidget(Widget widget) {
		if(isAdded()) {
			// Some URL widgets open in an outside browser with their raw content; the rest open
			// the in-app web view by widget id.
			if (widget.isExternalBrowserWidget()) {
				ActivityLauncher.launchExternalBrowser(mContext, widget.mContent);
			} else {
				ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
			}
			FlurryHelper.logWidgetEvent(mEdition, widget);
		}
	}

	private void openMailActivity(Widget widget) {
		if(isAdded()) {
			ActivityLauncher.launchMailActivity(mContext, widget.mContent);
			FlurryHelper.logWidgetEvent(mEdition, widget);
		}
	}

	private void handleDefaultWidget(Widget widget) {
		String content = widget.mContent;
		boolean isValidUrl = URLUtil.isValidUrl(content);
		boolean isIndexHtmlASite = false;

		if (!isValidUrl) {
			// Content that is not a valid URL, for example "media/index.html", is opened as a
			// local widget site when it ends with "index.html".
			isIndexHtmlASite = content.endsWith("index.html");
		}

		if (isValidUrl) {
			launchWebViewActivity(widget);
		}
		else if (isIndexHtmlASite) {
			openWidgetActivity(widget);
		}
		else {
			toastShort(R.string.toast_widget_not_found);
		}
	}

	private void launchWebViewActivity(Widget widget) {
		if(isAdded()) {
			ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
		}
	}

	@Subscribe
	public void onToolbarImageItemClick(ToolbarImageItemClickEvent event) {
		selectPageByIndex(event.mPageIndex);
	}

	@Subscribe
	public void onToolbarBookmarkItemClick(ToolbarBookmarkItemClickEvent event) {
		selectPageByIndex(event.mPageIndex);
	}

	@Subscribe
	public void onHotzoneClickMissed(HotzoneClickMissedEvent event) {
		// A tap that misses every hotzone highlights them only when the user has enabled
		// highlighting.
		if (PreferencesHelper.isHotzonesHighlightedEnabled()) {
			tryShowHotzonesAndAnimateControls();
			FlurryHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
		}
	}

	private void tryShowHotzonesAndAnimateControls() {
		try {
			showHotzonesAndAnimateControls();
		}
		catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryShowHotzonesAndAnimateControls ::", e);
		}
	}

	public void showHotzonesAndAnimateControls() throws FragmentNotFoundException {
		PageFragment fragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

		fragment.animateHotzones();
		fragment.animateWidgetsControls();
	}

	@Subscribe
	public void onToolbarSearchResultClicked(ToolbarSearchResultClickedEvent event) {
		handleSearchResultDisplay(event.mSearchResult);
	}

	@Subscribe
	public void onToolbarPageClicked(ToolbarPageClickedEvent event) {
		selectPageByIndex(event.mPageIndex);
	}

	@Subscribe
	public void onPurchaseSuccess(PurchaseSuccessEvent event) {
		// After a purchase the reader returns to the first page.
		selectPageByIndex(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters only what onResume registered, since both are guarded by the same cover
		// check.
		tryUnregisterEventBusIfPossible();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the timer's thread with the fragment.
		mDelayedActionsTimer.cancel();
	}

	private void tryUnregisterEventBusIfPossible() {
		if(mCover != null) {
			tryUnregisterEventBus();
		}
	}

	public void startCurrentPageDownload() {
		tryDownloadCurrentPage();
		// The progress container is shown even when starting the download failed, because that
		// failure is only logged.
		tryShowPageProgressContainer();
	}

	private void tryDownloadCurrentPage() {
		try {
			handlePageDownload();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: onClickDownloadPage ::", e);
		}
	}

	private void handlePageDownload() throws Exception {
		Page currentPage = mEdition.getCurrentPage();
		mDownloadManager.downloadSeperatePageAsync(currentPage);

		if (Utils.isDeviceInLandscape()) {
			// A landscape spread beyond the first page also shows the next page, so it is
			// downloaded too. A missing next page throws and is logged by the caller.
			if (currentPage.mIndex > 0) {
				Page secondPage = mEdition.getPage(currentPage.mIndex + 1);
				mDownloadManager.downloadSeperatePageAsync(secondPage);
			}
		}
	}

	private void tryShowPageProgressContainer() {
		try {
			showPageProgressContainer();
		} catch (FragmentNotFoundException e) {
			Log.e(LOG_TAG, ":: tryShowPageProgressContainer ::", e);
		}
	}

	private void showPageProgressContainer() throws FragmentNotFoundException {
		PageFragment currentFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		currentFragment.handleShowProgressContainer();
	}

	public void tryTogglePageBookmarkedAsync() {
		try {
			togglePageBookmarkedAsync(mEdition.getCurrentPage());
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
		}
	}

	private void togglePageBookmarkedAsync(final Page page) {
		// The button flips at once for quick feedback. The database callbacks then set it again
		// from the stored state.
		mBookmarkButton.setSelected(!mBookmarkButton.isSelected());

		AsyncDatabaseHelper.isPageBookmarked(page, new AutomatikInvokerTaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Boolean isBookmarked) {
				// The stored state, not the button, decides between deleting and creating the
				// bookmark.
				if(isBookmarked) {
					unsetPageBookmarkedAsync(page);
				}
				else {
					setPageBookmarkedAsync(page);
				}
			}
		});
	}

	private void unsetPageBookmarkedAsync(Page page) {
		AsyncDatabaseHelper.deleteBookmark(page, new AutomatikInvokerTaskListener<Void>() {

			@Override
			public void onTaskFinished(Void aVoid) {
				EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
				// Reading the state back from the database keeps the button in step with what was
				// actually stored.
				tryHandleBookmarkSelectionAsync();
				showShortToast(R.string.toast_bookmark_deleted);
			}
		});
	}

	private void setPageBookmarkedAsync(Page page) {
		AsyncDatabaseHelper.createBookmark(page, new AutomatikInvokerTaskListener<Bookmark>() {

			@Override
			public void onTaskFinished(Bookmark bookmark) {
				EventBusProvider.getInstance().post(new BookmarkAddedEvent());
				// A new bookmark also gets a page thumbnail, made in the background.
				FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
				tryHandleBookmarkSelectionAsync();
				showShortToast(R.string.toast_bookmarks_added);
			}
		});

		// Logged right away, without waiting for the bookmark to be stored.
		FlurryHelper.logReaderEvent("reader_set_bookmarks", mEdition);
	}

	public void jumpToPaymentPage() {
		// A position equal to the item count is past the end; ViewPager clamps it to the last
		// item, where the payment page's position lies.
		mViewPager.setCurrentItem(mViewPagerAdapter.getCount());
	}

	public boolean isViewPagerInitialized() {
		// True only when an adapter exists and has at least one item.
		return mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 0;
	}
}
