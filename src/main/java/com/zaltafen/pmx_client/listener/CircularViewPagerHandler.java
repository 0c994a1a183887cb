package com.zaltafen.pmx_client.listener;

import android.support.v4.view.ViewPager;

/**
 * Keeps a pager of a BaseCircularViewPagerAdapter going round: once a scroll settles on one of the
 * two fake pages, it jumps without animation to the real page that the fake one shows. With 3
 * items the pages are [2] 0 1 2 [0]: page 0 jumps to 3, page 4 jumps to 1.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private static final int FIRST_REAL_PAGE = 1;

    private ViewPager mViewPager;
    private int mCurrentPosition;

    /**
     * Starts the pager on the first real page.
     */
    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrentPosition = FIRST_REAL_PAGE;
        // false: no animation, so starting on the first real page does not show up as a scroll.
        mViewPager.setCurrentItem(FIRST_REAL_PAGE, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only recorded here. The jump waits for the idle state, so it never cuts into a running
        // scroll.
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            jumpFromFakePageIfNeeded();
        }
    }

    private void jumpFromFakePageIfNeeded() {
        // Count includes the two fake pages: 3 items give count 5, lastPosition 4, last real page
        // 3.
        int lastPosition = mViewPager.getAdapter().getCount() - 1;
        if (mCurrentPosition == 0) {
            mViewPager.setCurrentItem(lastPosition - 1, false);
        } else if (mCurrentPosition == lastPosition) {
            mViewPager.setCurrentItem(FIRST_REAL_PAGE, false);
        }
    }
}
