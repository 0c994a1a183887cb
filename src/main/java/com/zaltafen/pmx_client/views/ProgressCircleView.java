/*
 * Icon view that shows the progress circle glyph and spins it in endless linear full turns about
 * its centre, started at construction and again by show; dismiss clears the animation before
 * hiding the view.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.zaltafen.pmx_client.R;

/**
 * Progress indicator: the progress circle icon spinning around its centre while shown.
 */
public class ProgressCircleView extends IconView {

    private static final long ROTATION_DURATION = 1000;

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIcon(R.string.icon_progress_circle);
        startRotateAnimation();
    }

    public void setIcon(int stringResId) {
        // Resolves the string resource and passes the text to IconView's setIcon(String).
        setIcon(getContext().getString(stringResId));
    }

    public void show() {
        setVisibility(VISIBLE);
        startRotateAnimation();
    }

    public void dismiss() {
        stopRotateAnimation();
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void startRotateAnimation() {
        // Both pivots at half of the view's own size put the rotation centre in the middle of the
        // view, whatever its size.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(ROTATION_DURATION);
        // A linear interpolator keeps the speed constant, so the turns join without slowing at
        // each repeat.
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        // Replaces any animation already running on the view, so calling show twice does not stack
        // rotations.
        startAnimation(rotation);
    }

    public void stopRotateAnimation() {
        // Stops the endless rotation started by startRotateAnimation.
        clearAnimation();
    }
}
