/*
 * An icon that sits at the top-right corner of a page image shown inside an ImageZoomView, and
 * slides in from the top or out to the top. calcPosition computes that corner once from the image
 * and view sizes, and the two position methods then place the button through UiUtils. Showing and
 * sliding in require the branding flag bookmarks_enabled, and showIfAllowed and animateInIfAllowed
 * also require a computed position. One shared listener sets the final visibility when each slide
 * animation ends.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PmxBookmarkButton extends IconView {
    /**
     * mX and mY stay 0 until calcPosition runs; isPositionSet treats 0 as not yet computed.
     */
    private int mX;
    private int mY;

    private Animation mAnimSlideInTop;
    private Animation mAnimSlideOutTop;
    private float mPageImageWidth;

    public PmxBookmarkButton(Context context) {
        super(context);
        initAnimations();
    }

    public PmxBookmarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
    }

    private void initAnimations() {
        Context context = getContext();
        mAnimSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top);
        setAnimationListeners();
    }

    private void setAnimationListeners() {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener is shared by both animations, so it tells them apart by identity. A
                // finished slide-in leaves the button VISIBLE, and a finished slide-out leaves it
                // INVISIBLE.
                if (animation == mAnimSlideInTop) {
                    show();
                } else if (animation == mAnimSlideOutTop) {
                    hide();
                }
            }
        };

        mAnimSlideInTop.setAnimationListener(animationListener);
        mAnimSlideOutTop.setAnimationListener(animationListener);
    }

    public void animateIfAllowed(OnInteractionChangedListener.ZoomMode zoomMode) {
        if (Branding.getBoolean("bookmarks_enabled")) {
            // Any running animation is stopped first, so the new one starts from a known state.
            clearAnimation();
            // Zoomed out slides the button in; every other zoom mode slides it out.
            Animation anim = zoomMode == OnInteractionChangedListener.ZoomMode.ZOOMED_OUT ? mAnimSlideInTop : mAnimSlideOutTop;
            startAnimation(anim);
        }
    }

    /**
     * Scales the image bounds to fit the view while keeping the aspect ratio, then places the
     * button at the right edge of the scaled page, 5dp above its top. For example, with a 1000 by
     * 800 view, 500 by 1000 bounds and density 2, the width ratio is 2, the height ratio is 0.8
     * and the smaller, 0.8, is used. The page becomes 400 by 800, so mY is 0 - 10 = -10 and mX is
     * 1000 - 300 - button width. It needs a non-null drawable and a laid-out button, because
     * getWidth is used.
     */
    public void calcPosition(ImageZoomView view) {
        Drawable drawable = view.getDrawable();
        Rect imageBounds = drawable.getBounds();
        int screenHeight = view.getHeight();
        int screenWidth = view.getWidth();
        int pmxBookmarkYPadding = (int) (5f * PMXApplication.getDisplayMetrics().density);

        // The bounds' right and bottom serve as the image width and height, which assumes the
        // bounds start at 0,0.
        float widthRatio = (float) screenWidth / imageBounds.right;
        float heightRatio = (float) screenHeight / imageBounds.bottom;
        float ratio = widthRatio > heightRatio ? heightRatio : widthRatio;

        float pageImageHeight = imageBounds.bottom * ratio;
        mY = (int) ((screenHeight - pageImageHeight) / 2f - pmxBookmarkYPadding);

        mPageImageWidth = imageBounds.right * ratio;
        float emptySpaceHorizontal = (screenWidth - mPageImageWidth) / 2f;
        mX = (int) (screenWidth - emptySpaceHorizontal - getWidth());
    }

    public void setLastPagePosition() {
        // Moves the button left by half of the scaled page width.
        UiUtils.setPosition(this, mX - (int) (mPageImageWidth / 2f), mY);
    }

    public void setNormalPagePosition() {
        UiUtils.setPosition(this, mX, mY);
    }

    public void animateInIfAllowed() {
        if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
            clearAnimation();
            startAnimation(mAnimSlideInTop);
        }
    }

    public boolean isPositionSet() {
        // A position exactly at 0 on either axis also reads as not set.
        return mY != 0 && mX != 0;
    }

    /**
     * Unlike the other entry points, this one does not check the branding flag or the position.
     */
    public void animateOut() {
        clearAnimation();
        startAnimation(mAnimSlideOutTop);
    }


    public void showIfAllowed() {
        if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
            show();
        }
    }

    private void show() {
        clearAnimation();
        setVisibility(VISIBLE);
    }

    public void hide() {
        clearAnimation();
        setVisibility(INVISIBLE);
    }
}
