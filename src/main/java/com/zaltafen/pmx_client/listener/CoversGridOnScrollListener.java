/*
 * Watches a cover grid and loads the next page of covers for the current category once the user
 * stops scrolling near its end. Android calls onTouch, onScroll and onScrollStateChanged in turn,
 * and these share two flags that tell a fresh touch apart from a scroll that has already moved.
 * The idle state at the end of the grid starts a NextCoversUpdater with this object as its
 * listener, and a progress view stays visible until one of the update callbacks hides it again.
 * Event-bus events report the grid reaching the top, or flinging back to it, and a finished
 * update.
 */
package com.zaltafen.pmx_client.listener;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverGridSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoversUpdatedEvent;

public class CoversGridOnScrollListener implements OnScrollListener, UpdateListener<CoversContainer>, OnTouchListener {

	/**
	 * The number of items before the end at which loading starts: with 20 covers, a last visible
	 * position of 19 or more counts as the end.
	 */
	private static final int COVERS_BEFORE_LAST_VISIBLE = 1;
	private static final String LOG_TAG = CoversGridOnScrollListener.class.getSimpleName();
	private Category mCurrentCategory;
	private View mProgressView;
	private FilterMode mFilterMode;
	private boolean mIsTouched;
	/**
	 * Set by any scroll after a touch, and cleared on each new ACTION_DOWN, so it tells whether
	 * the grid has moved since the finger went down.
	 */
	private boolean mIsScrollToBottom;

	public CoversGridOnScrollListener(View progressView, Category currentCategory, FilterMode filterMode) {
		mProgressView = progressView;
		mCurrentCategory = currentCategory;
		mFilterMode = filterMode;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mIsTouched) {
			mIsScrollToBottom = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// Loading is checked before the top or bottom event, so both can happen in the same state
		// change.
		if (shouldLoadCovers(listView, scrollState)) {
			tryRequestNextCoversIfNetwork();
		}
		invokeScrolledAtTopOrToBottomEventIfNeeded(listView, scrollState);
	}

	private void invokeScrolledAtTopOrToBottomEventIfNeeded(AbsListView listView, int scrollState) {
		// A fling that reaches position 0 after movement counts as the bottom event. An idle state
		// at position 0 with no movement since the last touch counts as the top event.
		if (mIsScrollToBottom && listView.getFirstVisiblePosition() == 0
				&& scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			EventBusProvider.getInstance().post(new CoverGridSrolledToBottomEvent());
		} else if (!mIsScrollToBottom && listView.getFirstVisiblePosition() == 0
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			EventBusProvider.getInstance().post(new CoverGridSrolledAtTopEvent());
		}
	}

	private boolean shouldLoadCovers(AbsListView listView, int scrollState) {
		// A null category turns loading off, and the null check must run before isAtEndOfGrid,
		// which reads the category's page fields.
		return mCurrentCategory != null && scrollState == OnScrollListener.SCROLL_STATE_IDLE && isValidFilterMode()
				&& isAtEndOfGrid(listView);
	}

	private boolean isValidFilterMode() {
		// Only ALL and CATEGORIES load more covers. Any other filter mode leaves the grid as it
		// is.
		return mFilterMode == FilterMode.ALL || mFilterMode == FilterMode.CATEGORIES;
	}

	private boolean isAtEndOfGrid(AbsListView listView) {
		long coversCount = listView.getCount();
		// Both conditions must hold: the last cover is visible and pages remain. With page 3 of 3
		// loaded, nothing more is requested.
		return listView.getLastVisiblePosition() >= coversCount - COVERS_BEFORE_LAST_VISIBLE
				&& mCurrentCategory.mCurrentPageNumber < mCurrentCategory.mTotalPages;
	}

	private void tryRequestNextCoversIfNetwork() {
		// With no network, no request is made and the progress view is never shown.
		if (NetworkHelper.isNetworkAvailable()) {
			showProgressBar();
			tryRequestNextCovers();
		}
	}

	private void showProgressBar() {
		mProgressView.setVisibility(View.VISIBLE);
	}

	private void tryRequestNextCovers() {
		try {
			requestNextCoversIfPossible();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryRequestNextCovers ::" + e.getMessage());
			dismissProgressBar();
		}
	}

	private void requestNextCoversIfPossible() throws CategoryNotFoundException, LinkNotInJsonException {
		new NextCoversUpdater(mCurrentCategory, this).requestUpdate();
	}

	@Override
	public void onJsonParsed(CoversContainer coversContainer) {
	}

	@Override
	public void onDatabaseUpdated(CoversContainer coversContainer) {
		// Posts the event before hiding the progress view, so subscribers can reload covers from
		// the database.
		EventBusProvider.getInstance().post(new CoversUpdatedEvent());
		dismissProgressBar();
	}

	private void dismissProgressBar() {
		mProgressView.setVisibility(View.GONE);
	}

	@Override
	public void onDatabaseUpdateFailed() {
		Toaster.toastShort(R.string.toast_error_new_cover_persisting_failed);
		dismissProgressBar();
	}

	@Override
	public void onResponseFailed(String message) {
		Toaster.toastShort(R.string.toast_error_fetching_new_covers, message);
		dismissProgressBar();
	}

	@Override
	public void onNothingDidChange() {
		dismissProgressBar();
	}

	/**
	 * Swaps the category and filter used by later scroll checks without creating a new listener.
	 */
	public void updateListener(Category currentCategory, FilterMode filterMode) {
		mCurrentCategory = currentCategory;
		mFilterMode = filterMode;
	}

	public void setFilterMode(FilterMode filterMode) {
		mFilterMode = filterMode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mIsTouched = true;
			mIsScrollToBottom = false;
		}

		// Returning false leaves the touch unconsumed, so the grid still scrolls as usual.
		return false;
	}
}
