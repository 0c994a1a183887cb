package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, e.g. while a page is zoomed in and swipes pan the
 * page instead.
 */
public class PmxViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public PmxViewPager(Context context) {
        super(context);
    }

    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves every touch to the page, such as a pan on a zoomed image.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignoring its own touches keeps a drag from moving the pager while paging is off.
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
