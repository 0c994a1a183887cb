/*
 * Shows a grid of covers loaded from the local database, chosen by a FilterMode and, for the
 * category filter, by a selected category id, with an optional pager of promoted covers as a
 * header above the grid. Lifecycle callbacks drive setup: onActivityCreated builds the grid
 * adapter, and onResume registers on the event bus and then adds, hides or refreshes the promotion
 * header based on how many covers are promoted. Grid scrolling moves a filter title view that
 * belongs to the activity and shifts the grid's touch offset, so both follow the header as it
 * scrolls away. Tapping a cover opens the reader when the network is available or the edition is
 * in the database; in delete mode a tap removes the edition's folder on a background task.
 * Category and filter changes reload the covers and request a server update when online, and bus
 * events refresh the grid's views.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.listener.CircularViewPagerHandler;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.CategoryCoversUpdater;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ViewPagerSwiper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.AmazonInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoversUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCanceledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.views.GridViewWithHeader;
import com.zaltafen.pmx_client.views.LinePageIndicator;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CoversFragment extends BaseDeletableGridFragment<Cover> {

    private static final String LOG_TAG = CoversFragment.class.getSimpleName();

    // bundle keys
    private static final String BUNDLE_KEY_FILTER_MODE = "filter_mode";

    // timings
    public static final int PROMOTION_HEADER_SWIPE_INTERVALL = 15000;

    // request codes
    public static final int REQUEST_CODE_OPEN_READER = 1001;

    /**
     * Ten density-independent pixels converted with the display density, so a density of 2.0 gives
     * 20. It is computed once at class load and used as the filter title's top margin whenever no
     * promotion header pushes the title down.
     */
    public static final int FILTER_TITLE_MARGIN = (int) (10 * PMXApplication.getDisplayMetrics().density);
    /**
     * Forty-five dp in pixels (90 at density 2.0), passed to the grid adapter as its top offset.
     */
    public static final int COVERS_TOP_OFFSET = (int)(45 * PMXApplication.getDisplayMetrics().density);

    // member
    private static long mSelectedCategoryId = 0; // mSelectedCategoryId == 0  -> "Alle Aktuellen Ausgabe"-Category

    /**
     * Root view of the fragment, set in initViews. Every lookup of the header, pager, indicator
     * and pagination progress bar goes through it.
     */
    private View mLayout;

    /**
     * Chooses the query in getCovers. It defaults to ALL, is restored from the saved bundle, and
     * is changed by showCoversOfCategory and setCoversOfFilter.
     */
    private FilterMode mFilterMode = FilterMode.ALL;
    private CoversGridAdapter mGridAdapter;
    /**
     * Null until a header is first shown; isPromotionHeaderVisible treats null as hidden.
     */
    private RelativeLayout mPromotionHeader;
    /**
     * Kept so later visibility checks can compare its real page count with the current number of
     * promoted covers.
     */
    private PromotionViewPagerAdapter mPromotionAdapter;
    /**
     * Non-null only while automatic paging runs, so at most one swiper pages the header at a time.
     */
    private ViewPagerSwiper mViewPagerSwiper;

    /**
     * Found in the activity's view tree, not in this fragment's layout, and may stay null. Every
     * use checks for null first.
     */
    private View mKioskFilterTitle;
    private CoversGridOnScrollListener mOnScrollListener;
    /**
     * Header container height measured after layout, and zero until then. Used both as the title's
     * top margin and as its scroll translation.
     */
    private int mPromotionHeaderHeight;

    public CoversFragment() {
        super(R.layout.covers_fragment, R.id.covers_grid);
    }

    /**
     * The category id goes into a static field, so it changes the selected category for every
     * instance of this class.
     */
    public CoversFragment(FilterMode filterMode, long categoryId) {
        super(R.layout.covers_fragment, R.id.covers_grid);
        mFilterMode = filterMode;
        mSelectedCategoryId = categoryId;
    }

    /**
     * The int argument widens to the long static field and affects the category queries of all
     * instances.
     */
    public static void setSelectedCategoryId(int categoryId) {
        mSelectedCategoryId = categoryId;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // mLayout must be set before tryInitOnScrollListener, because initOnScrollListener reads
        // the progress bar from it.
        mLayout = view;
        tryInitOnScrollListener();
    }

    private void tryInitOnScrollListener() {
        try {
            // If the category lookup throws, the scroll listener stays null and is created later
            // by handleUpdateOnScrollListener after a covers update.
            initOnScrollListener(DatabaseHelper.getCategory(mSelectedCategoryId));
        } catch (CategoryNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitOnScrollListener ::" + e.getMessage());
        }
    }

    // SETUP SCROLL LISTENER //
    private void initOnScrollListener(Category category) {
        View progressBar = mLayout.findViewById(R.id.covers_fragment_pagination_progress_bar);
        // One listener object handles both the scroll and the touch events of the grid.
        mOnScrollListener = new CoversGridOnScrollListener(progressBar, category, mFilterMode);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnTouchListener(mOnScrollListener);
    }

    // SETUP PROMITION HEADER //
    private void handlePromotionHeaderVisibility() {
        List<Cover> promotedCovers = DatabaseHelper.getPromotedCovers();
        int amount = promotedCovers.size();

        // The cases are tested in order and the first match wins. With 3 promoted covers, no
        // visible header and filter ALL, the header is built. With DOWNLOADED, the hide branch
        // runs whatever the count. If a visible header shows 2 pages and 3 covers are now
        // promoted, only the pager is rebuilt. Otherwise only the filter title is shown.
        if (shouldInitPromotionHeader(amount)) {
            initPromotionHeader(promotedCovers);
            // The adapter is rebuilt because it takes mPromotionHeader at construction, and that
            // header was null or hidden when the previous adapter was made.
            initCoversGridAdapter();
        } else if (shouldHidePromotionHeader(amount)) {
            handleHidePromitionHeaderIfNeeded();
        } else if (shouldUpdatePromotionHeader(amount)) {
            initPromotionViewPager(promotedCovers);
        } else {
            showKioskFilterTitleIfPossible();
        }
    }

    private boolean shouldInitPromotionHeader(int promotedCoversAmount) {
        // The header is never created under the DOWNLOADED filter.
        return promotedCoversAmount > 0 && !isPromotionHeaderVisible() && mFilterMode != FilterMode.DOWNLOADED;
    }

    private void initPromotionHeader(List<Cover> promotedCovers) {
        mPromotionHeader = (RelativeLayout) mLayout.findViewById(R.id.covers_grid_promotion_header_container);
        mPromotionHeader.setVisibility(View.VISIBLE);
        // Only the top padding is cleared; the left, right and bottom padding are kept.
        mGridView.setPadding(mGridView.getPaddingLeft(), 0, mGridView.getPaddingRight(), mGridView.getPaddingBottom());

        initPromotionViewPager(promotedCovers);
        // The title's position depends on the header's height, which is known only after layout,
        // so this step waits for it.
        applyKioskFilterTitlePosition();

        int viewPagerHeight = getResources().getDimensionPixelSize(R.dimen.promotion_view_pager_height);
        // The shown header starts unscrolled, so the touch offset is the pager's height.
        setGridViewTouchOffset(viewPagerHeight);

    }

    private void initPromotionViewPager(List<Cover> promotedCovers) {
        ViewPager viewPager = (ViewPager) mLayout.findViewById(R.id.covers_grid_promotion_header_view_pager);
        // A new adapter on every call, so an update replaces all pages with the current promoted
        // covers.
        mPromotionAdapter = new PromotionViewPagerAdapter(mContext, getFragmentManager(), promotedCovers);
        viewPager.setAdapter(mPromotionAdapter);
        handleShowLinePageIndicator(viewPager, promotedCovers.size());
    }

    private void handleShowLinePageIndicator(ViewPager viewPager, int amount) {
        // A single cover leaves nothing to page through, so the indicator is hidden and automatic
        // swiping stops.
        if (amount > 1) {
            initLinePageIndicator(viewPager);
        } else {
            disableLinePageIndicator();
        }
    }

    private void initLinePageIndicator(ViewPager viewPager) {
        LinePageIndicator viewIndicator = (LinePageIndicator) mLayout.findViewById(R.id.covers_grid_promotion_view_pager_indicator);
        viewIndicator.setVisibility(View.VISIBLE);
        viewIndicator.enableCircularViewPager();
        viewIndicator.setViewPager(viewPager);
        viewIndicator.setOnPageChangeListener(new CircularViewPagerHandler(viewPager));

        handleSwipePromotionViewPagerInfintely(viewPager);
    }

    private void handleSwipePromotionViewPagerInfintely(ViewPager viewPager) {
        // Only one swiper is created. Later calls with more than one cover reuse it until
        // disableLinePageIndicator or the end of the view stops it.
        if (mViewPagerSwiper == null) {
            mViewPagerSwiper = new ViewPagerSwiper(viewPager);
            // The interval is 15000 ms, so the pager advances every 15 seconds.
            mViewPagerSwiper.swipeInfinitely(PROMOTION_HEADER_SWIPE_INTERVALL);
        }
    }

    private void disableLinePageIndicator() {
        LinePageIndicator viewIndicator = (LinePageIndicator) mLayout.findViewById(R.id.covers_grid_promotion_view_pager_indicator);
        // GONE also removes the indicator from layout, freeing its space.
        viewIndicator.setVisibility(View.GONE);
        stopViewPagerSwiper();
    }

    private void stopViewPagerSwiper() {
        if (mViewPagerSwiper != null) {
            mViewPagerSwiper.stop();
            // Clearing the reference lets handleSwipePromotionViewPagerInfintely start a fresh
            // swiper later.
            mViewPagerSwiper = null;
        }
    }

    private void applyKioskFilterTitlePosition() {
        UiUtils.waitForLayoutPrepared(mPromotionHeader, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                // The measured height is stored first, because the next two calls and the scroll
                // callback read it.
                mPromotionHeaderHeight = preparedView.getHeight();
                applyKioskFilterTitlePositionToHeaderContainer();
                showKioskFilterTitleIfPossible();
            }
        });
    }

    private void applyKioskFilterTitlePositionToHeaderContainer() {
        // Called from onResume as well, where it restores the margin that onPause reset, but only
        // while the header is shown.
        if (isPromotionHeaderVisible()) {
            setKioskFilterTitlePosition(mPromotionHeaderHeight);
        }
    }

    private boolean isPromotionHeaderVisible() {
        return mPromotionHeader != null && mPromotionHeader.getVisibility() == View.VISIBLE;
    }

    private void setKioskFilterTitlePosition(int topMargin) {
        if (mKioskFilterTitle != null) {
            // The cast requires the title's parent to be a RelativeLayout. The margin is written
            // into the view's existing params object.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mKioskFilterTitle.getLayoutParams();
            params.topMargin = topMargin;
        }
    }

    private void showKioskFilterTitleIfPossible() {
        if (mKioskFilterTitle != null) {
            showKioskFilterTitle();
        }
    }

    private void showKioskFilterTitle() {
        // Posting defers the visibility change to the title's message queue instead of applying it
        // during the current call.
        mKioskFilterTitle.post(new Runnable() {
            @Override
            public void run() {
                mKioskFilterTitle.setVisibility(View.VISIBLE);
            }
        });
    }

    // SETUP GRID VIEW ADAPTER //
    private void initCoversGridAdapter() {
        List<Cover> covers = getCovers();
        // mPromotionHeader is null here when no header has been shown yet.
        mGridAdapter = new CoversGridAdapter(mGridView, mPromotionHeader, covers);
        mGridAdapter.setScrollCallback(createGridScrollCallback());
        mGridAdapter.setTopOffset(COVERS_TOP_OFFSET);
        // The animation adapter wraps mGridAdapter and is set as the grid's adapter. mGridAdapter
        // is kept for direct data updates.
        initSwingBottomInAnimation();
    }

    private GridViewWithHeader.ScrollCallback createGridScrollCallback() {
        return new GridViewWithHeader.ScrollCallback() {
            @Override
            public void onScrollChanged(int negativeScrollY) {
                // The title is moved before the touch offset is set, and both use the same scroll
                // value.
                setKioskFilterTitleTranslationY(negativeScrollY);
                setGridViewTouchOffsetIfNeeded(negativeScrollY);
            }
        };
    }

    private void setKioskFilterTitleTranslationY(int negativeScrollY) {
        if (mKioskFilterTitle != null) {
            // Example with header height 300: at -120 the header is partly scrolled out, so the
            // title is translated by -120. At 0, or at -400 past the header, it is translated by
            // -300.
            int y = (isPromotionHeaderScrolledOut(negativeScrollY)) ? negativeScrollY : -mPromotionHeaderHeight;
            mKioskFilterTitle.setTranslationY(y);
        }
    }

    private boolean isPromotionHeaderScrolledOut(int negativeScrollY) {
        // True only for a non-zero value whose magnitude does not exceed the header height, for
        // example -1 through -300 when the height is 300.
        return negativeScrollY != 0 && -negativeScrollY <= mPromotionHeaderHeight;
    }

    private void setGridViewTouchOffsetIfNeeded(int negativeScrollY) {
        if (isPromotionHeaderScrolledOut(negativeScrollY)) {
            // The visible part of the header: 300 + (-120) gives a touch offset of 180.
            int currentHeaderHeight = mPromotionHeaderHeight + negativeScrollY;

            // Keeps the offset non-negative; at -300 the sum is exactly 0.
            currentHeaderHeight = (currentHeaderHeight <= 0) ? 0 : currentHeaderHeight;
            setGridViewTouchOffset(currentHeaderHeight);
        }
    }

    private void setGridViewTouchOffset(int touchOffset) {
        // Only GridViewWithHeader supports a touch offset; other grid types are left unchanged.
        if (mGridView instanceof GridViewWithHeader) {
            GridViewWithHeader gridView = (GridViewWithHeader) mGridView;
            gridView.setTouchOffset(touchOffset);
        }
    }

    private boolean shouldHidePromotionHeader(int promotedCoversAmount) {
        // The DOWNLOADED filter always chooses the hide branch, even when no header exists.
        return (promotedCoversAmount == 0 && isPromotionHeaderVisible()) || mFilterMode == FilterMode.DOWNLOADED;
    }

    private void handleHidePromitionHeaderIfNeeded() {
        // The visibility check matters because the DOWNLOADED case can get here with no header
        // ever created.
        if (isPromotionHeaderVisible()) {
            handleHidePromotionHeader();
        }
    }

    private void handleHidePromotionHeader() {
        // These steps undo initPromotionHeader: no touch offset, the default title margin, and the
        // adapter's header container hidden.
        mPromotionHeader.setVisibility(View.GONE);
        setGridViewTouchOffset(0);
        setKioskFilterTitlePosition(FILTER_TITLE_MARGIN);
        mGridAdapter.hideHeaderContainer();
    }

    private boolean shouldUpdatePromotionHeader(int promotedCoversAmount) {
        // The adapter's count without fake pages is compared with the new number of promoted
        // covers, and any difference rebuilds the pager.
        return mPromotionAdapter != null && mPromotionAdapter.getCountWithoutFakePages() != promotedCoversAmount;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filter mode is restored and the title is looked up before the adapter is built, so
        // getCovers uses the restored mode and scroll callbacks can move the title.
        initSavedInstanceState(savedInstanceState);
        initKioskFilterTitle();
        initCoversGridAdapter();
    }

    private void initSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String filterModeName = savedInstanceState.getString(BUNDLE_KEY_FILTER_MODE);
            // The string was written by onSaveInstanceState from mFilterMode.name(), so it maps
            // back to the same constant.
            mFilterMode = FilterMode.valueOf(filterModeName);
        }
    }

    private void initKioskFilterTitle() {
        Activity activity = getActivity();

        if (activity != null) {
            mKioskFilterTitle = activity.findViewById(R.id.kiosk_filter_title);
        }
    }

    /**
     * Returns specific covers depending on the current {@link FilterMode}.
     *
     * @return the covers
     */
    private List<Cover> getCovers() {
        List<Cover> covers;

        // Unlisted modes fall back to the ALL query.
        switch (mFilterMode) {
            case ALL:
                covers = DatabaseHelper.getCovers();
                break;
            case DOWNLOADED:
                covers = DatabaseHelper.getDownloadedCovers();
                break;
            case PURCHASED:
                covers = DatabaseHelper.getPurchasedCovers();
                break;
            case CATEGORIES:
                // Reads the static selected category id, which may have been set by another
                // instance.
                covers = DatabaseHelper.getCoversOfCategory(mSelectedCategoryId);
                break;
            default:
                covers = DatabaseHelper.getCovers();
                break;
        }

        return covers;
    }

    private void initSwingBottomInAnimation() {
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        swingBottomInAnimationAdapter.setAbsListView(mGridView);
        mGridView.setAdapter(swingBottomInAnimationAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state.
        tryRegisterEventBus();
        applyKioskFilterTitlePositionToHeaderContainer();
        // Header visibility is checked on each resume, so changes to promoted covers in the
        // database appear after returning to the fragment.
        handlePromotionHeaderVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
        // While the header is shown, the title's margin goes back to the no-header default when
        // the fragment pauses.
        resetKioskFilterTitlePositionIfNeeded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops automatic paging when the view is torn down, and clears the swiper reference.
        stopViewPagerSwiper();
    }

    private void resetKioskFilterTitlePositionIfNeeded() {
        if (isPromotionHeaderVisible()) {
            setKioskFilterTitlePosition(FILTER_TITLE_MARGIN);
        }
    }

    /**
     * Refreshes the whole cover data, update the whole Grid but not the images.
     */
    public void refreshCoversDataExceptImages() {
        mGridAdapter.refreshCoversDataExceptImages(getCovers());
    }

    @Override
    public BaseDeletableImageAdapter<Cover> getGridAdapter() {
        return mGridAdapter;
    }

    @Override
    public void onItemClickToDelete(Cover cover) {
        handleDeleteEdition(cover);
        // The views update at once, whether deletion runs in the background or delete mode is
        // disabled.
        mGridAdapter.updateViewsExceptImages();
    }

    private void handleDeleteEdition(Cover cover) {
        String editionFolderPath = FileHelper.getPathToEdition(cover.mEditionId);
        // With no edition folder there is nothing to delete, so delete mode is simply left.
        if (FileHelper.isDirectory(editionFolderPath)) {
            tryDeleteEditionAsync(cover);
        } else {
            disableDeleteMode();
        }
    }

    private void tryDeleteEditionAsync(final Cover cover) {
        // The dialog is shown before the background work starts and dismissed in onPostExecute.
        ProgressDialogHelper.show(mContext, true);
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread, so every view change waits for onPostExecute.
                tryDeleteEdition(cover);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The covers are reloaded for the current filter; then delete mode ends if the
                // database reports no downloaded covers.
                refreshCoversData();
                ProgressDialogHelper.dismiss();
                checkIfStillCoversLeft();
            }
        });
    }

    /**
     * Refreshes the whole cover data, also the images.
     */
    public void refreshCoversData() {
        mGridAdapter.refreshCoversData(getCovers());
    }

    private void tryDeleteEdition(Cover cover) {
        try {
            deleteEdition(cover);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryDeleteEdition ::" + e, e);
        }
    }

    private void deleteEdition(Cover cover) throws EditionNotFoundException {
        // The folder is deleted first, then any running download of the same edition is cancelled.
        FileHelper.deleteFile(FileHelper.getPathToEdition(cover.mEditionId));
        cancelDownloadIfNeeded(cover.mEditionId);
    }

    private void cancelDownloadIfNeeded(long editionId) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        if (downloadManager.isDownloadRunning(editionId)) {
            downloadManager.cancelEditionDownload(editionId);
        }
    }

    private void checkIfStillCoversLeft() {
        // Counts downloaded covers across all categories, not just the selected one.
        int downloadedCoversCount = DatabaseHelper.getDownloadedCoversCount();

        if (downloadedCoversCount == 0) {
            disableDeleteMode();
        }
    }

    @Override
    public void onItemClick(Cover cover) {
        handleOpenCover(cover);
    }

    private void handleOpenCover(Cover cover) {
        // isAdded is checked as well, because the launch needs the fragment's activity. The cover
        // is marked not new only when the reader is launched.
        if ((NetworkHelper.isNetworkAvailable() || DatabaseHelper.isEditionInDatabase(cover.mEditionId)) && isAdded()) {
            ActivityLauncher.launchReaderActivityForResult(getActivity(), cover, REQUEST_CODE_OPEN_READER);
            DatabaseHelper.updateCoverNotNew(cover);
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    @Override
    public void toggleDeleteMode() {
        // Delete mode toggles only when the branding flag is set.
        if (Branding.getBoolean("deletion_mode_enabled")) {
            toggleDeleteModeIfNeeded();
        }
    }

    private void toggleDeleteModeIfNeeded() {
        // Counts only the downloaded covers of the selected category, so an empty category shows a
        // toast instead.
        int downloadedCovers = DatabaseHelper.getDownloadedCoversOfCategory(mSelectedCategoryId).size();

        if (downloadedCovers > 0) {
            super.toggleDeleteMode();
        } else {
            toastLong(R.string.toast_no_covers_to_delete);
        }
    }

    @Subscribe
    public void onCoversUpdated(CoversUpdatedEvent event) {
        setCovers();
    }

    private void setCovers() {
        // Nothing happens until onActivityCreated has built the adapter.
        if (mGridAdapter != null) {
            mGridAdapter.setCovers(getCovers());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved here so initSavedInstanceState can restore it after recreation.
        outState.putString(BUNDLE_KEY_FILTER_MODE, mFilterMode.name());
        super.onSaveInstanceState(outState);
    }

    public void showCoversOfCategory(long categoryId) {
        // Id 0 selects ALL, any other id selects CATEGORIES; for example 7 shows the covers of
        // category 7.
        mFilterMode = categoryId == 0 ? FilterMode.ALL : FilterMode.CATEGORIES;
        mSelectedCategoryId = categoryId;

        // Local covers are shown at once; the server update, if sent, refreshes them again through
        // the listener.
        setCovers();
        tryRequestCoversUpdateIfNetwork();
        handlePromotionHeaderVisibility();
    }

    private void tryRequestCoversUpdateIfNetwork() {
        if (NetworkHelper.isNetworkAvailable()) {
            tryRequestCoversUpdate();
        }
    }

    private void tryRequestCoversUpdate() {
        try {
            requestCoversUpdate(DatabaseHelper.getCategory(mSelectedCategoryId));
        } catch (CategoryNotFoundException e) {
            Log.e(LOG_TAG, ":: tryRequestCoversUpdate ::" + e.getMessage());
        }
    }

    private void requestCoversUpdate(Category category) {
        // Category 0 is updated with CoversUpdater, every other category with
        // CategoryCoversUpdater.
        if (category.mId == 0) {
            new CoversUpdater(category, createUpdateListener(category)).requestUpdate();
        } else {
            new CategoryCoversUpdater(category, createUpdateListener(category)).requestUpdate();
        }
    }

    private UpdateListener<CoversContainer> createUpdateListener(final Category category) {
        return new UpdateListener<CoversContainer>() {
            @Override
            public void onJsonParsed(CoversContainer coversContainer) {

            }

            @Override
            public void onDatabaseUpdated(CoversContainer coversContainer) {
                // After a successful save, the grid reloads from the database and the scroll
                // listener gets the category that was updated.
                setCovers();
                handleUpdateOnScrollListener(category);
                // Billing is re-initialised only when the helper is the Amazon implementation.
                refreshAmazonIabProductsIfNeeded();
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                // Each outcome except JSON parsing dismisses a progress dialog that may still be
                // showing.
                toastLong(R.string.toast_error_persisting_covers_failed);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onResponseFailed(String message) {
                toastLong(R.string.toast_error_fetching_covers, message);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onNothingDidChange() {
                // Even without changes, the scroll listener is created or pointed at this
                // category.
                handleUpdateOnScrollListener(category);
                dismissProgressDialogIfNeeded();
            }
        };
    }

    private void handleUpdateOnScrollListener(Category category) {
        // The listener is still null when tryInitOnScrollListener failed during initViews.
        if (mOnScrollListener == null) {
            initOnScrollListener(category);
        } else {
            mOnScrollListener.updateListener(category, mFilterMode);
        }
    }

    private void refreshAmazonIabProductsIfNeeded() {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            inAppBillingHelper.initInAppBilling();
        }
    }

    private void dismissProgressDialogIfNeeded() {
        if (ProgressDialogHelper.isShowing()) {
            ProgressDialogHelper.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the reader refreshes the cover data but leaves the images as they are.
        if (requestCode == REQUEST_CODE_OPEN_READER) {
            refreshCoversDataExceptImages();
        }
    }

    public void setCoversOfFilter(FilterMode filterMode) {
        mFilterMode = filterMode;

        // Covers are reloaded before the scroll listener and header are updated for the new mode.
        setCovers();
        setFilterModeToOnScrollListener(filterMode);
        handlePromotionHeaderVisibility();
    }

    private void setFilterModeToOnScrollListener(FilterMode filterMode) {
        // Before any listener exists, the new mode is used when handleUpdateOnScrollListener
        // creates it.
        if (mOnScrollListener != null) {
            mOnScrollListener.setFilterMode(filterMode);
        }
    }

    ///////////////////
    // ::EVENT-BUS:://
    /////////////////

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        // The covers list is not reloaded; only the existing views are redrawn.
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onDownloadCanceled(DownloadCanceledEvent event) {
        // In the DOWNLOADED filter, a cancelled edition can drop out of the list, so the covers
        // are queried again with images. Other filters only refresh the adapter's current data.
        if (mFilterMode == FilterMode.DOWNLOADED) {
            refreshCoversData();
        } else {
            mGridAdapter.refreshCoversDataExceptImages();
        }
    }

    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        // Redraws the existing views after a network change, without reloading covers.
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onOpenCover(OpenCoverEvent event) {
        tryHandleOpenCover(event.mEditionId);
    }

    private void tryHandleOpenCover(long editionId) {
        try {
            // An edition id with no cover is only logged, and nothing opens.
            openCoverWithId(editionId);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleOpenCover ::", e);
        }
    }

    private void openCoverWithId(long editionId) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(editionId);
        // Goes through the same network and attachment checks as a tap on the grid.
        handleOpenCover(cover);
    }
}
