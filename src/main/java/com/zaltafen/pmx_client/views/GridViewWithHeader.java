/*
 * A GridView that reports how far its first visible item has moved up past a small top offset, and
 * that ignores touches in a top band. Each scroll change is passed to an optional callback as a
 * negated distance. Touches at or above mTouchOffset are refused here, and the parent is asked not
 * to take them.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class GridViewWithHeader extends GridView {

    public interface ScrollCallback {
        /**
         * Receives the result of getGridScrollY with its sign flipped, so the value is 0 or
         * negative.
         */
        public void onScrollChanged(int negativeScrollY);
    }

    private ScrollCallback mCallback;
    /**
     * Y coordinate in pixels, relative to this view, above which touches are refused; it is 0
     * until setTouchOffset is called.
     */
    private int mTouchOffset;

    public GridViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallback != null) {
            mCallback.onScrollChanged(-getGridScrollY());
        }
    }

    /**
     * Measures only the first attached child, so once the first item scrolls out of the grid the
     * value refers to whichever item is now first. The offset is 10dp in pixels. For example, at
     * density 2 the offset is 20, a child top of -30 gives 50, and a child top of 25 gives -5,
     * which is clamped to 0.
     */
    public int getGridScrollY() {
        final int topOffset = (int) (10 * getResources().getDisplayMetrics().density);
        // The first attached child is the first visible item.
        View c = getChildAt(0);
        if (null == c) {
            return 0;
        }
        // distance scrolled past the 10dp top offset, never negative
        int scrolledDistance = topOffset - c.getTop();
        if (scrolledDistance <= 0) {
            scrolledDistance = 0;
        }
        return scrolledDistance;
    }

    public void setScrollCallback(ScrollCallback callback) {
        this.mCallback = callback;
    }

    public void setTouchOffset(int touchOffset) {
        this.mTouchOffset = touchOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch at exactly mTouchOffset counts as inside the refused band.
        if (event.getY() > mTouchOffset) {
            return super.onTouchEvent(event);
        } else {
            requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }
}
