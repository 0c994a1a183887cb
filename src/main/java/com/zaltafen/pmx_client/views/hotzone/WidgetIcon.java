package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.views.IconView;

/**
 * Icon of a widget control, laid over the page image in a RelativeLayout and moved with the
 * page's zoom. Its "sonar" is a ring of the icon's size hidden behind it, which grows out and
 * fades when the controls are animated. Icons start invisible until positioned.
 */
public class WidgetIcon extends IconView {

    /**
     * Converted to pixels once at construction, e.g. at density 2.625 it is 36 * 2.625 = 94.5,
     * truncated to 94 px.
     */
    private static final int ICON_SIZE_DP = 36;
    private static final int ICON_TEXT_SIZE_SP = 10;
    /**
     * One full turn per second. The linear interpolator keeps repeats from easing in and out.
     */
    private static final int ROTATE_DURATION_MS = 1000;
    private static final int SONAR_DURATION_MS = 1000;
    /**
     * Relative to the icon's size, e.g. a 72 px icon sends the ring out to 180 px across.
     */
    private static final float SONAR_MAX_SCALE = 2.5f;

    /**
     * True when the control lies on the right page of a landscape spread.
     */
    public boolean mIsSecondPage;

    private final WidgetControl mWidgetControl;
    private final View mSonar;

    public WidgetIcon(Context context, WidgetControl widgetControl) {
        super(context);
        mWidgetControl = widgetControl;
        mSonar = new View(context);

        // The sonar is created before initIcon, because initIcon calls the overridden
        // setLayoutParams, which copies into the sonar.
        initSonar();
        initIcon(context);
    }

    private void initSonar() {
        mSonar.setBackgroundResource(R.drawable.widget_icon_sonar);
        mSonar.setVisibility(INVISIBLE);
    }

    private void initIcon(Context context) {
        int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);

        setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // The glyph strings are words; a small size keeps them inside the circle.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, ICON_TEXT_SIZE_SP);
        setBackgroundResource(R.drawable.widget_icon_background);
        setIcon(mWidgetControl.getWidgetIconId());
        // Stays hidden until the owner places it and makes it visible.
        setVisibility(INVISIBLE);
    }

    /**
     * The sonar gets a copy of the icon's place and size.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Only margin-based params are accepted; any other kind throws ClassCastException. Each
        // call copies size and margins into a new object, so moving the icon means calling this
        // again, not editing its params in place.
        mSonar.setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params));
    }

    public WidgetControl getWidgetControl() {
        return mWidgetControl;
    }

    public int getControlX() {
        return mWidgetControl.mX;
    }

    public int getControlY() {
        return mWidgetControl.mY;
    }

    public int getControlWidth() {
        return mWidgetControl.mWidth;
    }

    public int getControlHeight() {
        return mWidgetControl.mHeight;
    }

    /**
     * Shows one of the icon glyph strings.
     */
    public void setIcon(int iconResId) {
        setText(iconResId);
    }

    /**
     * Spins the icon, e.g. the progress glyph while the widget downloads.
     */
    public void startRotateAnimation() {
        // Pivots at the icon's centre so it spins in place.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(ROTATE_DURATION_MS);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        startAnimation(rotateAnimation);
    }

    public void stopRotateAnimation() {
        // Clears any animation on the icon, not just the spin; the sonar's pulse is untouched.
        clearAnimation();
    }

    public View getSonar() {
        return mSonar;
    }

    public void setSonarVisibility(int visibility) {
        mSonar.setVisibility(visibility);
    }

    /**
     * Grows or shrinks icon and sonar, e.g. with the page zoom.
     */
    public void setScale(float scale) {
        // Views scale about their centre by default, so icon and sonar stay concentric.
        setScaleX(scale);
        setScaleY(scale);
        mSonar.setScaleX(scale);
        mSonar.setScaleY(scale);
    }

    /**
     * One sonar pulse: the ring grows from the icon and fades out.
     */
    public void animateWidgetControl() {
        // With true, scale and fade share one interpolator and stay in step.
        AnimationSet sonarAnimation = new AnimationSet(true);
        sonarAnimation.addAnimation(new ScaleAnimation(1f, SONAR_MAX_SCALE, 1f, SONAR_MAX_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        sonarAnimation.addAnimation(new AlphaAnimation(1f, 0f));
        sonarAnimation.setDuration(SONAR_DURATION_MS);
        // The pulse multiplies the scale set by setScale, e.g. at zoom 2 the ring ends at 5 times
        // the icon's unzoomed size. Without fill-after, the ring returns to full size and opacity
        // once the pulse ends.
        mSonar.startAnimation(sonarAnimation);
    }
}
