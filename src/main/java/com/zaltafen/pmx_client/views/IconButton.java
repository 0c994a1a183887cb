/*
 * A layout button made of a text view between two IconViews, with optional one-pixel-density lines
 * drawn along its top and bottom edges. The constructor sets up the line paint, reads the XML
 * attributes into fields, and then inflates and styles the children from those fields. A missing
 * icon is kept INVISIBLE, not GONE, so it still takes up space, and it is given the other icon's
 * text. The visibility flags and stored strings can be read back through getters. Setters change
 * the children directly, and showTopDivider redraws to add the top line.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;

public class IconButton extends RelativeLayout {

    private boolean mIsLeftIconVisible;
    private boolean mIsRightIconVisible;
    private String mRightIconString;
    private String mLeftIconString;
    private String mButtonText;
    private float mSize;
    private int mTextColor;
    private TextView mTextView;
    private IconView mLeftIcon;
    private IconView mRightIcon;
    private int mIconColor;
    private boolean mCenterText;
    /**
     * Paint for the divider lines: 1dp wide, in the grid background color.
     */
    private Paint mPaint;
    private boolean mShowTopDivider;
    private boolean mShowBottomDivider;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paint must exist before any draw, and the attributes must be read before initViews
        // uses them.
        initPaint();
        // Without a background a layout skips onDraw, which draws the dividers.
        setWillNotDraw(false);
        handleAttributeSet(context, attrs);
        initViews(context);
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(1 * PMXApplication.getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.kiosk_grid_background));
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
        try {
            // indices follow the IconButton styleable declaration
            mLeftIconString = ta.getString(R.styleable.IconButton_leftIcon);
            // An icon counts as visible only when its attribute text is neither null nor empty.
            mIsLeftIconVisible = !TextUtils.isEmpty(mLeftIconString);
            mRightIconString = ta.getString(R.styleable.IconButton_rightIcon);
            mIsRightIconVisible = !TextUtils.isEmpty(mRightIconString);
            mButtonText = ta.getString(R.styleable.IconButton_buttonText);
            // The size is in pixels; the default comes from an integer resource in scaled pixels.
            mSize = ta.getDimension(R.styleable.IconButton_buttonTextSize, getResources().getInteger(R.integer.default_icon_button_size)
                    * getResources().getDisplayMetrics().scaledDensity);
            mTextColor = ta.getColor(R.styleable.IconButton_buttonTextColor, getResources().getColor(R.color.text_color_light));
            mIconColor = ta.getColor(R.styleable.IconButton_iconColor, getResources().getColor(R.color.text_color_light));
            mCenterText = ta.getBoolean(R.styleable.IconButton_centerText, false);
            mShowTopDivider = ta.getBoolean(R.styleable.IconButton_showTopDivider, false);
            mShowBottomDivider = ta.getBoolean(R.styleable.IconButton_showBottomDivider, false);
        } finally {
            ta.recycle();
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.icon_button_layout, this);
        if (view != null) {
            mTextView = (TextView) view.findViewById(R.id.button_text);
            mLeftIcon = (IconView) view.findViewById(R.id.left_icon);
            mRightIcon = (IconView) view.findViewById(R.id.right_icon);
        }
        // The left and right icons are set up after the text, and each reads both icon strings.
        initTextView();
        initLeftIcon();
        initRightIcon();
    }

    private void initLeftIcon() {
        initView(mLeftIcon, mLeftIconString, mIconColor, mSize);

        if (!mIsLeftIconVisible) {
            mLeftIcon.setVisibility(INVISIBLE);
            // Taking the other icon's text lets this invisible placeholder occupy the same room as
            // the visible icon on the opposite side. If both strings are empty, both icons stay
            // invisible and empty.
            mLeftIcon.setText(mRightIconString);
        }
    }

    private void initRightIcon() {
        initView(mRightIcon, mRightIconString, mIconColor, mSize);

        if (!mIsRightIconVisible) {
            mRightIcon.setVisibility(INVISIBLE);
            mRightIcon.setText(mLeftIconString);
        }
    }

    private void initTextView() {
        initView(mTextView, mButtonText, mTextColor, mSize);
        // NO_GRAVITY leaves the text at its default position when centering is off.
        mTextView.setGravity(mCenterText ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);

        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setSingleLine();
        mTextView.setMaxLines(1);
    }

    private void initView(TextView textView, String text, int color, float size) {
        textView.setText(text);
        // The size is already in pixels, so COMPLEX_UNIT_PX applies it without scaling a second
        // time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setTextColor(color);
    }

    /**
     * The icon is shown even when iconText is empty, while the flag then records false.
     * mRightIconString keeps the attribute value, so getRightIconString does not reflect this
     * change.
     */
    public void setRightIcon(String iconText) {
        mRightIcon.setIcon(iconText);
        mRightIcon.setVisibility(VISIBLE);
        mIsRightIconVisible = !TextUtils.isEmpty(iconText);
    }

    /**
     * The icon is shown even when iconText is empty, while the flag then records false.
     * mLeftIconString keeps the attribute value, so getLeftIconString does not reflect this
     * change.
     */
    public void setLeftIcon(String iconText) {
        mLeftIcon.setIcon(iconText);
        mLeftIcon.setVisibility(VISIBLE);
        mIsLeftIconVisible = !TextUtils.isEmpty(iconText);
    }

    public void showLeftIcon() {
        mIsLeftIconVisible = true;
        mLeftIcon.setVisibility(VISIBLE);
    }

    public void hideLeftIcon() {
        mIsLeftIconVisible = false;
        mLeftIcon.setVisibility(INVISIBLE);
    }

    public void showRightIcon() {
        mIsRightIconVisible = true;
        mRightIcon.setVisibility(VISIBLE);
    }

    public void hideRightIcon() {
        mIsRightIconVisible = false;
        mRightIcon.setVisibility(INVISIBLE);
    }

    public void setText(String text) {
        mButtonText = text;
        mTextView.setText(mButtonText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dividers are drawn after the layout's own background, so they appear on top of it.
        super.onDraw(canvas);
        drawTopDivider(canvas);
        drawBottomDivider(canvas);
    }

    private void drawBottomDivider(Canvas canvas) {
        if (mShowBottomDivider) {
            // The line is drawn at y equal to the height, along the bottom edge.
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);
        }
    }

    private void drawTopDivider(Canvas canvas) {
        if (mShowTopDivider) {
            canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        }
    }

    public void showTopDivider() {
        mShowTopDivider = true;
        // invalidate makes onDraw run again so the new line appears.
        invalidate();
    }

    public boolean isLeftIconVisible() {
        return mIsLeftIconVisible;
    }

    public boolean isRightIconVisible() {
        return mIsRightIconVisible;
    }

    public String getLeftIconString() {
        return mLeftIconString;
    }

    public String getRightIconString() {
        return mRightIconString;
    }

    public String getButtonText() {
        return mButtonText;
    }
}
