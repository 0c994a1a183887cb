/*
 * A header-and-body layout whose body can be shown or hidden, with animation when the header is
 * clicked. The constructor reads XML attributes, inflates the layout into this view, and sets the
 * start state. Expanding and collapsing drive one ValueAnimator that writes the body's layout
 * height on every frame through onAnimationUpdate. A click listener set from outside replaces the
 * built-in toggle. The body container is given the id from the contentId attribute, so a fragment
 * can be placed in it with setFragment.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.OnClickCollapseViewListener;

public class CollapseView extends RelativeLayout implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener {


    /**
     * Length of both the expand and the collapse animation, in milliseconds.
     */
    public static final int DURATION = 200;
    /**
     * Taken from the openOnCreate attribute and used once, at the end of the constructor.
     */
    private boolean mShouldBeOpenOnCreate;
    /**
     * Set only by setCollapseViewOpened and setCollapseViewClosed, so it stays true while a
     * collapse animation is still running.
     */
    private boolean mIsOpen = false;
    /**
     * Resource id from the contentId attribute, or 0 when the attribute is absent; it is given to
     * the body container and used as the fragment target.
     */
    private int mContentId;
    private String mArrowDown;
    private String mArrowUp;
    private View mHeaderContainer;
    private IconView mOpenIcon;
    private LinearLayout mContentContainer;
    private String mHeaderTitle;
    private OnClickCollapseViewListener mCollapseViewClickListener;
    private FragmentManager mFragmentManager;

    /**
     * The order matters: attributes are read before inflation because initViews uses mContentId
     * and mHeaderTitle. The open or closed state is applied last because it needs the inflated
     * body and the arrow icon.
     */
    public CollapseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mArrowDown = context.getString(R.string.icon_arrow_down);
        mArrowUp = context.getString(R.string.icon_arrow_up);

        handleAttributeSet(context, attrs);
        initViews(context);
        handleShouldOpened();
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        Theme theme = context.getTheme();
        // Unset attributes fall back to the defaults passed below; recycle in finally returns the
        // TypedArray even if a read throws.
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.CollapseView, 0, 0);
        try {
            mContentId = ta.getResourceId(R.styleable.CollapseView_contentId, 0);
            mShouldBeOpenOnCreate = ta.getBoolean(R.styleable.CollapseView_openOnCreate, false);
            mHeaderTitle = ta.getString(R.styleable.CollapseView_headerText);
        } finally {
            ta.recycle();
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated layout to this view, and the call returns
        // this view, so the lookups below search inside it.
        View view = inflater.inflate(R.layout.collapse_view_layout, this);
        if (view != null) {
            initHeaderView(view);
            mContentContainer = (LinearLayout) view.findViewById(R.id.content_container);
            // The container's id from the layout is replaced here, so later lookups and fragment
            // transactions must use mContentId.
            mContentContainer.setId(mContentId);
        }
    }

    private void initHeaderView(View view) {
        mHeaderContainer = view.findViewById(R.id.header_container);
        initHeaderTitle();
        mOpenIcon = (IconView) mHeaderContainer.findViewById(R.id.header_open_icon);
        // Header clicks go to onClick, which picks between the outside listener and the built-in
        // toggle.
        mHeaderContainer.setOnClickListener(this);
    }

    private void initHeaderTitle() {
        TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);

        headerTitleText.setSingleLine();
        headerTitleText.setEllipsize(TextUtils.TruncateAt.END);
        headerTitleText.setMaxLines(1);
        headerTitleText.setText(mHeaderTitle);
    }

    private void handleShouldOpened() {
        if (mShouldBeOpenOnCreate) {
            setCollapseViewOpened();
        } else {
            setCollapseViewClosed();
        }
    }

    private void setCollapseViewOpened() {
        mContentContainer.setVisibility(VISIBLE);
        mOpenIcon.setIcon(mArrowUp);
        mIsOpen = true;
    }

    private void setCollapseViewClosed() {
        mContentContainer.setVisibility(GONE);
        mOpenIcon.setIcon(mArrowDown);
        mIsOpen = false;
    }

    /**
     * The body is made visible before it is measured, so the measure sees it. The animation then
     * grows its height from 0 up to the measured natural height. When the animation ends, the
     * height stays at that fixed pixel value.
     */
    public void animateExpanding() {
        setCollapseViewOpened();
        measureContent();

        createHeightAnimator(0, mContentContainer.getMeasuredHeight()).start();
    }

    private void measureContent() {
        // The content is measured at this view's width, so wrapping text counts; the height is
        // unspecified, giving the content's natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContentContainer.measure(widthSpec, heightSpec);
    }

    /**
     * Every frame goes to onAnimationUpdate on this view. Integer start and end values make
     * getAnimatedValue return an Integer.
     */
    private ValueAnimator createHeightAnimator(int start, int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(CollapseView.DURATION);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(this);

        return valueAnimator;
    }

    /**
     * Shrinks the body from its current height to 0. The closed state and the down arrow are set
     * only in onAnimationEnd, so isOpen still returns true during the animation.
     */
    public void animateCollapsing() {
        ValueAnimator height = createHeightAnimator(mContentContainer.getHeight(), 0);
        height.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setCollapseViewClosed();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        height.start();
    }

    @Override
    public void onClick(View view) {
        if (mCollapseViewClickListener != null) {
            mCollapseViewClickListener.onCollapseViewClicked(this);
        } else {
            toggleCollapseView();
        }
    }

    private void toggleCollapseView() {
        if (isOpen()) {
            animateCollapsing();
        } else {
            animateExpanding();
        }
    }

    /**
     * Both the flag and this view's own visibility must hold. After hide(), for example, isOpen
     * returns false, so a click on the header runs animateExpanding even though the flag is still
     * true.
     */
    public boolean isOpen() {
        return mIsOpen && CollapseView.this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Sets the body's height to the current animated value on each frame, which resizes it
        // step by step.
        int val = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = mContentContainer.getLayoutParams();
        layoutParams.height = val;
        mContentContainer.setLayoutParams(layoutParams);
    }

    public void setOnClickCollapseViewListener(OnClickCollapseViewListener listener) {
        mCollapseViewClickListener = listener;
    }

    /**
     * The fragment replaces whatever is in the body container, which has the id mContentId; the
     * manager is kept for that transaction.
     */
    public void setFragment(Fragment fragment, FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        replaceFragment(mContentId, fragment);
    }

    private void replaceFragment(int id, Fragment fragment) {
        // commit schedules the transaction, so the fragment is not attached when this method
        // returns.
        mFragmentManager
                .beginTransaction()
                .replace(id, fragment)
                .commit();
    }

    public void setHeaderTitle(int stringId) {
        TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        headerTitleText.setText(stringId);
        // Keeps the stored title in step with the text shown.
        mHeaderTitle = getContext().getString(stringId);
    }

    public void setHeaderTitle(String title) {
        TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        headerTitleText.setText(title);
        mHeaderTitle = title;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
