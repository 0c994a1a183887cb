/*
 * Measures and draws a centred row of short lines, one per real page of the attached ViewPager's
 * adapter, and highlights the line of the current item. setViewPager registers this view as the
 * pager's page-change listener; each callback is forwarded to an optional outer listener, and
 * onPageSelected also moves the highlight. Without a pager or adapter it counts zero lines and
 * measures only its padding. After enableCircularViewPager, the two fake end pages are left out of
 * the count and positions are shifted by one to find the line.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * Draws one short line per pager page, centred, the current page's line highlighted. A circular
 * pager's two fake pages get no line: they mark the real page they show.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Pages subtracted from the adapter count in circular mode: one fake page at each end.
     */
    private static final int FAKE_PAGES_COUNT = 2;
    private static final float LINE_WIDTH_DP = 16;
    private static final float GAP_WIDTH_DP = 6;
    private static final float STROKE_WIDTH_DP = 3;

    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLineWidth;
    private float mGapWidth;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mIsCircular;
    private int mCurrentPosition;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // Sizes are given in dp and converted to pixels once; at density 2 that is 32 px lines, 12
        // px gaps and a 6 px stroke.
        float density = getResources().getDisplayMetrics().density;
        mLineWidth = LINE_WIDTH_DP * density;
        mGapWidth = GAP_WIDTH_DP * density;
        mPaintUnselected.setStrokeWidth(STROKE_WIDTH_DP * density);
        mPaintUnselected.setColor(getResources().getColor(R.color.line_page_indicator_unselected));
        mPaintSelected.setStrokeWidth(STROKE_WIDTH_DP * density);
        mPaintSelected.setColor(getResources().getColor(R.color.line_page_indicator_selected));
    }

    public void enableCircularViewPager() {
        mIsCircular = true;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // This takes the pager's single listener slot, so other code must go through
        // setOnPageChangeListener here to get the callbacks.
        mViewPager.setOnPageChangeListener(this);
        // Takes the page the pager already shows, since onPageSelected fires only for later
        // changes.
        mCurrentPosition = mViewPager.getCurrentItem();
        // The line count comes from the adapter, so the width has to be measured again.
        requestLayout();
        invalidate();
    }

    /**
     * The pager reports to this indicator, which passes every call on to the listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getLinesCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Example: a circular adapter of 7 pages gives 5 lines.
        return mIsCircular ? adapter.getCount() - FAKE_PAGES_COUNT : adapter.getCount();
    }

    /**
     * Fake page 0 shows the last item and fake page count + 1 the first.
     */
    private int getSelectedLine(int linesCount) {
        // Without the circular mode, pager position and line index are the same.
        if (!mIsCircular) {
            return mCurrentPosition;
        }
        if (mCurrentPosition == 0) {
            return linesCount - 1;
        }
        return mCurrentPosition == linesCount + 1 ? 0 : mCurrentPosition - 1;
    }

    private float getLinesWidth(int linesCount) {
        // Gaps lie only between lines, so n lines need n - 1 gaps and zero lines need none; at
        // density 1, 3 lines take 3 * 16 + 2 * 6 = 60 px.
        return linesCount * mLineWidth + Math.max(linesCount - 1, 0) * mGapWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int linesCount = getLinesCount();
        int selectedLine = getSelectedLine(linesCount);
        // Starts the row so that it is centred in the width left after padding.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getLinesWidth(linesCount)) / 2f;
        // Vertical centre of the padded area; the stroke spreads half its width above and below
        // this line.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < linesCount; i++) {
            canvas.drawLine(x, y, x + mLineWidth, y, i == selectedLine ? mPaintSelected : mPaintUnselected);
            x += mLineWidth + mGapWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants the row width and the stroke height plus padding; resolveSize keeps this within an
        // exact or at-most limit from the parent.
        int width = (int) Math.ceil(getLinesWidth(getLinesCount())) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mPaintSelected.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a page selection moves the highlight; scroll offsets do not redraw.
        mCurrentPosition = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
