/*
 * Pads grid cells so the first row starts below a header that floats over the grid, and moves that
 * header and a colored overlay as the grid scrolls. Every cell gets the top offset as top padding,
 * and first-row cells also get the header height. Scroll events come through the ScrollCallback
 * registered on a GridViewWithHeader, go to an optional listener, and then shift the header and
 * overlay. The overlay is made on the first getView that has a header, and hideHeaderContainer
 * drops the header, overlay and listener.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.GridViewWithHeader;

import java.util.List;

public abstract class BaseGridWithHeaderAdapter<Item> extends BaseDeletableImageAdapter<Item> implements GridViewWithHeader.ScrollCallback {

    private GridView mGridView;
    private int mGridItemContainerResId;
    private BaseViewHolder mHolder;
    private int mTopOffset;
    private View mBackgroundOverlay;
    private RelativeLayout mHeaderContainer;
    private GridViewWithHeader.ScrollCallback mScrollCallback;

    public BaseGridWithHeaderAdapter(GridView gridView, RelativeLayout headerContainer, int gridItemContainerResId, List<Item> items) {
        super(gridView, items);
        mHeaderContainer = headerContainer;
        mGridView = gridView;
        mGridItemContainerResId = gridItemContainerResId;
        initScrollCallback();
        setViewTreeObserver();
    }

    private void initScrollCallback() {
        // Registers only when the grid can report scrolls and there is a header to move; otherwise
        // this adapter is not hooked to the grid's scrolling.
        if (mGridView instanceof GridViewWithHeader && mHeaderContainer != null) {
            GridViewWithHeader gwh = (GridViewWithHeader) mGridView;
            gwh.setScrollCallback(this);
        }
    }

    public void setScrollCallback(GridViewWithHeader.ScrollCallback scrollCallback) {
        mScrollCallback = scrollCallback;
    }

    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
    }

    private void setViewTreeObserver() {
        ViewTreeObserver vto = mGridView.getViewTreeObserver();
        // Before the first layout the header height is still 0, so the cells are rebound once
        // after that layout, and the listener then removes itself so later layout passes do not
        // rebind again.
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    notifyDataSetChanged();
                }

            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // The holder must be fetched before the padding step, because applyFirstRowPadding pads
        // the container held in the shared mHolder, which each call overwrites.
        View view = getView(position, convertView);
        initBaseViewHolder(view);
        initBackgroundOverLayIfNeeded();
        applyFirstRowPadding(position);
        return view;
    }

    private void initBaseViewHolder(View convertView) {
        mHolder = getViewHolder();
        mHolder.mGridItemContainer = (RelativeLayout) convertView.findViewById(mGridItemContainerResId);
    }

    private void initBackgroundOverLayIfNeeded() {
        if (mBackgroundOverlay == null && mHeaderContainer != null) {
            initBackgroundOverLay();
        }
    }

    private void initBackgroundOverLay() {
        mBackgroundOverlay = new View(mContext);
        mBackgroundOverlay.setBackgroundColor(mContext.getResources().getColor(getBackgroundOverlayColorId()));
        // The header's parent must be a RelativeLayout. The overlay fills it below the promotion
        // header id and is stretched once that parent has been laid out.
        RelativeLayout headerContainerParent = (RelativeLayout) mHeaderContainer.getParent();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.covers_grid_promotion_header_container);
        headerContainerParent.addView(mBackgroundOverlay, layoutParams);
        handleSetBackgroundOverlayScale(headerContainerParent);
    }

    private void handleSetBackgroundOverlayScale(RelativeLayout headerContainerParent) {
        UiUtils.waitForLayoutPrepared(headerContainerParent, new LayoutPreparedListener() {

            @Override
            public void onLayoutPrepared(View view) {
                // Stretches the overlay to the parent's full height from its top edge; for
                // example, a 1200 px parent over an 800 px overlay gives a scale of 1.5.
                float scaleY = view.getHeight() / (float) mBackgroundOverlay.getHeight();
                mBackgroundOverlay.setPivotY(0);
                mBackgroundOverlay.setScaleY(scaleY);
            }

        });
    }

    private void applyFirstRowPadding(int position) {
        // Example: an offset of 50, a header of 200 and 3 columns give positions 0 to 2 a padding
        // of 250 and the rest 50. The header height is read only when isFirstRow is true, which
        // already requires a header.
        int padding = mTopOffset + (isFirstRow(position) ? mHeaderContainer.getHeight() : 0);
        mHolder.mGridItemContainer.setPadding(0, padding, 0, 0);
    }

    private boolean isFirstRow(int position) {
        return position < mGridView.getNumColumns() && mHeaderContainer != null;
    }

    @Override
    public void onScrollChanged(int scrollY) {
        invokeOnScrollChanged(scrollY);
        applyTranslationYToViewsIfNeeded(scrollY);
    }

    private void invokeOnScrollChanged(int scrollY) {
        if (mScrollCallback != null) {
            mScrollCallback.onScrollChanged(scrollY);
        }
    }

    private void applyTranslationYToViewsIfNeeded(int scrollY) {
        if (mHeaderContainer != null) {
            applyTranslationYToViews(scrollY);
        }
    }

    private void applyTranslationYToViews(int scrollY) {
        int negativeHeaderHeight = -(mHeaderContainer.getHeight() + mTopOffset);
        boolean headerShouldBeVisible = isHeaderContainerVisible(scrollY);
        // With parallax the header follows half the scroll, by integer division: a scrollY of -45
        // moves it by -22, while the overlay takes the full -45.
        int scrollDivisor = isParallaxScroll() ? 2 : 1;
        mHeaderContainer.setTranslationY(headerShouldBeVisible ? (scrollY / scrollDivisor) : negativeHeaderHeight);
        if (mBackgroundOverlay != null) {
            mBackgroundOverlay.setTranslationY(headerShouldBeVisible ? scrollY : negativeHeaderHeight);
        }
    }

    private boolean isHeaderContainerVisible(int scrollY) {
        // The header tracks the scroll only while the grid is not scrolled down and position 0 is
        // the first visible cell; otherwise the header and overlay are parked at minus (header
        // height plus offset).
        return scrollY <= 0 && mGridView.getFirstVisiblePosition() < 1;
    }

    /**
     * Dropping the header references turns off header padding, overlay and scroll forwarding for
     * later cells; the overlay is taken off the header's parent first.
     */
    public void hideHeaderContainer() {
        if (mBackgroundOverlay != null) {
            ((ViewGroup) mBackgroundOverlay.getParent()).removeView(mBackgroundOverlay);
        }
        mHeaderContainer = null;
        mScrollCallback = null;
        mBackgroundOverlay = null;
        // Rebinds the cells so the first row drops its header padding.
        notifyDataSetChanged();
    }

    public abstract int getBackgroundOverlayColorId();

    public abstract boolean isParallaxScroll();

    public abstract View getView(int position, View convertView);

    public abstract BaseViewHolder getViewHolder();

    public abstract class BaseViewHolder {

        public RelativeLayout mGridItemContainer;

    }

}
