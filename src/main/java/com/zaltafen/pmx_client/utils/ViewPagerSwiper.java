package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;

/**
 * Advances a ViewPager by one page at a fixed interval, repeating until a swipe throws
 * IllegalStateException.
 */
public class ViewPagerSwiper {

    private static final String LOG_TAG = ViewPagerSwiper.class.getSimpleName();
    private ViewPager mViewPager;
    private Handler mHandler = new Handler();

    public ViewPagerSwiper(final ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * The Handler binds to the constructing thread's Looper, so the swiper must be made on a thread
     * that has one, normally the main thread. Each call schedules a separate chain, so calling it
     * twice doubles the swipe rate.
     */
    public void swipeInfinitely(final int swipeIntervall) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trySwipeInfinitely(swipeIntervall);
            }
        }, swipeIntervall);
    }

    /**
     * The next swipe is scheduled only after the current one succeeds, so an IllegalStateException
     * ends the loop for good.
     */
    private void trySwipeInfinitely(final int swipeIntervall) {
        try{
            swipeViewPager();
            swipeInfinitely(swipeIntervall);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, ":: trySwipeInfinitely ::", e);
        }
    }

    /**
     * Ends every chain this swiper has scheduled.
     */
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void swipeViewPager() {
        // Requests one page past the current one with animation. The loop keeps running after the
        // last page.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

}
