/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library, not served by
 * any package registry). A small working sliding menu with only the members the app calls: the
 * content lies above, a left menu and a right (secondary) menu lie behind, and a menu is shown by
 * sliding the content aside.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * setMenu fills the menu of the mode's side (left, or right in RIGHT mode); setSecondaryMenu fills
 * the right menu, which takes the right side whenever it is set. With TOUCHMODE_FULLSCREEN a
 * horizontal swipe on the content (outside ignored views) opens the menu of that side; a touch on
 * the visible strip of the content closes an open menu.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_LEFT = 1;
    private static final int SHOWING_RIGHT = 2;

    private static final int ANIMATION_DURATION = 250;

    /**
     * Called when a menu is fully open.
     */
    public interface OnOpenedListener {
        void onOpened();
    }

    /**
     * Called when the content is fully shown again.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;
    private final List<View> mIgnoredViews = new ArrayList<View>();
    private final Paint mFadePaint = new Paint();
    private final Rect mHitRect = new Rect();
    private final int mTouchSlop;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mBehindOffset;
    private float mFadeDegree;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    private int mShowing = SHOWING_CONTENT;
    private ValueAnimator mAnimator;
    private float mDownX;
    private float mDownY;
    private boolean mIsSwipeCandidate;
    private boolean mIsTouchOnOpenContent;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMenuFrame = addFrame(Gravity.LEFT);
        mSecondaryMenuFrame = addFrame(Gravity.RIGHT);
        mContentFrame = addFrame(Gravity.NO_GRAVITY);
        mFadePaint.setColor(Color.BLACK);
        applyContentOffset(0);
    }

    private FrameLayout addFrame(int gravity) {
        FrameLayout frame = new FrameLayout(getContext());
        addView(frame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        return frame;
    }

    // region content and menus

    public void setContent(View view) {
        setFrameView(mContentFrame, view);
    }

    public void setMenu(int layoutResId) {
        setMenu(inflate(layoutResId, mMenuFrame));
    }

    public void setMenu(View view) {
        setFrameView(mMenuFrame, view);
        applyContentOffset(mContentFrame.getTranslationX());
    }

    public void setSecondaryMenu(int layoutResId) {
        setFrameView(mSecondaryMenuFrame, inflate(layoutResId, mSecondaryMenuFrame));
        applyContentOffset(mContentFrame.getTranslationX());
    }

    /**
     * Inflated through the activity's inflater, so <fragment> tags of menu layouts are handled by the
     * hosting FragmentActivity.
     */
    private View inflate(int layoutResId, ViewGroup frame) {
        return LayoutInflater.from(getContext()).inflate(layoutResId, frame, false);
    }

    private void setFrameView(FrameLayout frame, View view) {
        frame.removeAllViews();
        frame.addView(view);
    }

    // endregion

    // region settings

    public void setMode(int mode) {
        mMode = mode;
        showContent(false);
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /**
     * @param offset width in pixels of the content strip that stays visible beside an open menu
     */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        ((LayoutParams) mMenuFrame.getLayoutParams()).rightMargin = offset;
        ((LayoutParams) mSecondaryMenuFrame.getLayoutParams()).leftMargin = offset;
        requestLayout();
    }

    public void setBehindOffsetRes(int dimenResId) {
        setBehindOffset(getResources().getDimensionPixelSize(dimenResId));
    }

    /**
     * @param degree darkness (0..1) laid over a closed menu; it lightens while the menu opens
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
    }

    public void setShadowDrawable(int drawableResId) {
        mShadowDrawable = getResources().getDrawable(drawableResId);
    }

    public void setSecondaryShadowDrawable(int drawableResId) {
        mSecondaryShadowDrawable = getResources().getDrawable(drawableResId);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /**
     * Touches starting inside an ignored view never open a menu by swiping.
     */
    public void addIgnoredView(View view) {
        if (!mIgnoredViews.contains(view)) {
            mIgnoredViews.add(view);
        }
    }

    // endregion

    // region showing

    public void showMenu(boolean animate) {
        show(mMode == RIGHT ? SHOWING_RIGHT : SHOWING_LEFT, animate);
    }

    public void showSecondaryMenu(boolean animate) {
        show(SHOWING_RIGHT, animate);
    }

    public void showContent(boolean animate) {
        show(SHOWING_CONTENT, animate);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_RIGHT;
    }

    private void show(int showing, boolean animate) {
        if (showing == mShowing) {
            return;
        }
        mShowing = showing;
        cancelAnimation();
        if (animate && getWidth() > 0) {
            animateContentOffset(getContentOffset(showing));
        } else {
            applyContentOffset(getContentOffset(showing));
            notifyListener();
        }
    }

    private float getContentOffset(int showing) {
        int menuWidth = Math.max(0, getWidth() - mBehindOffset);
        if (showing == SHOWING_LEFT) {
            return menuWidth;
        }
        return (showing == SHOWING_RIGHT) ? -menuWidth : 0;
    }

    private void animateContentOffset(float target) {
        final ValueAnimator animator = ValueAnimator.ofFloat(mContentFrame.getTranslationX(), target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyContentOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation was replaced by a newer one, which notifies instead.
                if (mAnimator == animator) {
                    mAnimator = null;
                    notifyListener();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void cancelAnimation() {
        ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    private void notifyListener() {
        if (isMenuShowing() && mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        } else if (!isMenuShowing() && mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    /**
     * Moves the content and shows only the menu it uncovers; the right side shows the secondary
     * menu when one is set, else (in RIGHT mode) the primary menu.
     */
    private void applyContentOffset(float offset) {
        mContentFrame.setTranslationX(offset);
        boolean isRightPrimary = mMode == RIGHT && mSecondaryMenuFrame.getChildCount() == 0;
        mMenuFrame.setTranslationX(isRightPrimary ? mBehindOffset : 0);
        mMenuFrame.setVisibility((offset > 0 || (offset < 0 && isRightPrimary)) ? VISIBLE : INVISIBLE);
        mSecondaryMenuFrame.setVisibility((offset < 0 && !isRightPrimary) ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        cancelAnimation();
        applyContentOffset(getContentOffset(mShowing));
    }

    // endregion

    // region drawing

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != mContentFrame) {
            return super.drawChild(canvas, child, drawingTime);
        }
        drawFade(canvas);
        boolean isInvalidated = super.drawChild(canvas, child, drawingTime);
        drawShadow(canvas);
        return isInvalidated;
    }

    private void drawFade(Canvas canvas) {
        float offset = mContentFrame.getTranslationX();
        int menuWidth = getWidth() - mBehindOffset;
        if (offset == 0 || mFadeDegree <= 0 || menuWidth <= 0) {
            return;
        }
        float openRatio = Math.min(1f, Math.abs(offset) / menuWidth);
        mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - openRatio)));
        if (offset > 0) {
            canvas.drawRect(0, 0, offset, getHeight(), mFadePaint);
        } else {
            canvas.drawRect(getWidth() + offset, 0, getWidth(), getHeight(), mFadePaint);
        }
    }

    private void drawShadow(Canvas canvas) {
        int offset = (int) mContentFrame.getTranslationX();
        Drawable shadow = (offset > 0) ? mShadowDrawable : mSecondaryShadowDrawable;
        if (offset == 0 || shadow == null || mShadowWidth <= 0) {
            return;
        }
        if (offset > 0) {
            shadow.setBounds(offset - mShadowWidth, 0, offset, getHeight());
        } else {
            shadow.setBounds(getWidth() + offset, 0, getWidth() + offset + mShadowWidth, getHeight());
        }
        shadow.draw(canvas);
    }

    // endregion

    // region touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mIsTouchOnOpenContent = isMenuShowing() && isOnContent(event);
                mIsSwipeCandidate = !isMenuShowing() && mTouchModeAbove == TOUCHMODE_FULLSCREEN && !isInIgnoredView(event);
                return mIsTouchOnOpenContent;
            case MotionEvent.ACTION_MOVE:
                return mIsSwipeCandidate && handleSwipe(event);
            default:
                return false;
        }
    }

    /**
     * Gets the rest of a gesture taken from the content, and whole gestures no child takes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && mIsSwipeCandidate) {
            handleSwipe(event);
        } else if (action == MotionEvent.ACTION_UP && mIsTouchOnOpenContent) {
            mIsTouchOnOpenContent = false;
            showContent(true);
        }
        return true;
    }

    /**
     * Opens the menu of the swipe's side once the finger moved far enough, mostly sideways.
     *
     * @return true when the swipe opened a menu, so the rest of the gesture is taken from the content
     */
    private boolean handleSwipe(MotionEvent event) {
        float deltaX = event.getX() - mDownX;
        float deltaY = event.getY() - mDownY;
        if (Math.abs(deltaX) <= mTouchSlop || Math.abs(deltaX) <= Math.abs(deltaY)) {
            return false;
        }
        mIsSwipeCandidate = false;
        if (deltaX > 0 && mMode != RIGHT) {
            show(SHOWING_LEFT, true);
            return true;
        }
        if (deltaX < 0 && mMode != LEFT) {
            show(SHOWING_RIGHT, true);
            return true;
        }
        return false;
    }

    private boolean isOnContent(MotionEvent event) {
        float left = mContentFrame.getLeft() + mContentFrame.getTranslationX();
        return event.getX() >= left && event.getX() < left + mContentFrame.getWidth();
    }

    private boolean isInIgnoredView(MotionEvent event) {
        for (View view : mIgnoredViews) {
            if (view.getGlobalVisibleRect(mHitRect) && mHitRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                return true;
            }
        }
        return false;
    }

    // endregion
}
