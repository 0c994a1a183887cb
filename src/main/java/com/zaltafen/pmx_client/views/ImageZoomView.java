package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.OnImageChangeListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

/**
 * Shows a page bitmap fitted into the view, zoomed by pinch or double tap and panned by dragging
 * while zoomed in. Single taps go to the hotzone container.
 * <p>
 * The matrix handed to the listeners is the zoom matrix: its scale is the zoom level (1 when
 * zoomed out) and its translation is where the page origin lies in the view. A point p of the
 * page (in page coordinates) is shown at translation + p * zoom * getOriginalImageScale().
 */
public class ImageZoomView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * True when the bitmap shown was decoded at full resolution.
     */
    public boolean mIsHighQuality;

    private OnInteractionChangedListener mOnInteractionChangedListener;
    private OnImageChangeListener mOnImageChangeListener;
    private HotzoneContainerView mHotzoneContainer;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private ZoomMode mZoomMode = ZoomMode.ZOOMED_OUT;

    /**
     * Size of the shown bitmap in its own pixels. It stays 0 until the first bitmap, which is how
     * setPageBitmap tells a first bitmap from a reload.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;
    private float mPageScale = 1f;
    private int mOriginalWidth;

    /**
     * mFitScale is view pixels per bitmap pixel so the whole bitmap fits. mZoom stays within 1 to
     * MAX_ZOOM. The translation is in view pixels.
     */
    private float mFitScale = 1f;
    private float mZoom = 1f;
    private float mTranslateX;
    private float mTranslateY;

    public ImageZoomView(Context context) {
        this(context, null);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        initGestureDetectors(context);
    }

    private void initGestureDetectors(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch must not be taken for a page swipe by the pager.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so it multiplies the current
                // zoom.
                zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While zoomed out, a drag moves nothing.
                if (mZoomMode == ZoomMode.ZOOMED_IN) {
                    // The scroll distance is old minus new position, so it is negated to follow
                    // the finger.
                    moveBy(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap toggles: zoomed out goes to 2.5 at the tap, and any zoom in goes
                // back to 1.
                float zoom = mZoomMode == ZoomMode.ZOOMED_OUT ? DOUBLE_TAP_ZOOM : 1f;
                zoomTo(zoom, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (mHotzoneContainer != null) {
                    mHotzoneContainer.performHotzoneClick((int) event.getX(), (int) event.getY());
                }
                return true;
            }
        });
    }

    public void setOnInteractionChangeListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        mOnImageChangeListener = listener;
    }

    public void setHotzoneContainer(HotzoneContainerView hotzoneContainer) {
        mHotzoneContainer = hotzoneContainer;
    }

    /**
     * View pixels per page unit at zoom 1.
     */
    public float getOriginalImageScale() {
        return mFitScale * mPageScale;
    }

    /**
     * Width of the left page in page units; second-page coordinates start there.
     */
    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    /**
     * Shows a decoded page bitmap. pageScale is bitmap pixels per page unit (1 / inSampleSize).
     * The first bitmap starts zoomed out; a later one of the same page (e.g. the full-resolution
     * reload) keeps the current zoom and position.
     */
    public void setPageBitmap(Bitmap bitmap, float pageScale, int originalWidth) {
        // Example: a 500-wide half-resolution bitmap (pageScale 0.5) in a 400-wide view gives fit
        // 0.8, so 0.4 view pixels per page unit. Its 1000-wide full reload gives fit 0.4 and
        // pageScale 1, again 0.4, so the page keeps its size on screen.
        boolean isFirstPageBitmap = mBitmapWidth == 0;

        mBitmapWidth = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
        mPageScale = pageScale;
        mOriginalWidth = originalWidth;
        setImageBitmap(bitmap);

        if (isFirstPageBitmap) {
            resetZoom();
        } else {
            // A reload keeps zoom and translation; only the fit scale follows the new bitmap size.
            updateFitScale();
        }
        applyMatrix();
    }

    /**
     * A placeholder (AsyncDrawable) is a snapshot of this view, so it is drawn unscaled.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof AsyncDrawable) {
            setImageMatrix(null);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new view size refits the page and drops any zoom.
        if (mBitmapWidth > 0) {
            resetZoom();
            applyMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Every touch is consumed, so both detectors see the whole gesture.
        return true;
    }

    private void updateFitScale() {
        // Before layout the view size is 0, so the old fit scale is kept until onSizeChanged
        // refits. Example: a 1000x1400 bitmap in a 500x500 view gives min(0.5, 0.357) = 0.357.
        if (getWidth() > 0 && getHeight() > 0 && mBitmapWidth > 0 && mBitmapHeight > 0) {
            mFitScale = Math.min(getWidth() / (float) mBitmapWidth, getHeight() / (float) mBitmapHeight);
        }
    }

    private void resetZoom() {
        updateFitScale();
        mZoom = 1f;
        keepPageInView();
        updateZoomMode();
    }

    private void zoomTo(float zoom, float focusX, float focusY) {
        // Clamped to 1..4, so mZoom never becomes 0 and the division below stays defined.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        // Example: zooming from 1 to 2 with focus 100 and translation 0 gives translation -100, so
        // the page point at 100 stays at 100.
        float factor = newZoom / mZoom;

        // The page point under the focus stays under the focus.
        mTranslateX = focusX - (focusX - mTranslateX) * factor;
        mTranslateY = focusY - (focusY - mTranslateY) * factor;
        mZoom = newZoom;

        keepPageInView();
        applyMatrix();
        updateZoomMode();
    }

    private void moveBy(float dx, float dy) {
        mTranslateX += dx;
        mTranslateY += dy;
        keepPageInView();
        applyMatrix();
    }

    /**
     * A page smaller than the view is centred on that axis; a larger one may not leave a gap at
     * either edge.
     */
    private void keepPageInView() {
        mTranslateX = getAllowedTranslation(mTranslateX, getWidth(), mBitmapWidth * mFitScale * mZoom);
        mTranslateY = getAllowedTranslation(mTranslateY, getHeight(), mBitmapHeight * mFitScale * mZoom);
    }

    private float getAllowedTranslation(float translation, int viewSize, float pageSize) {
        // Example: a 300 page in a 400 view is placed at 50; an 800 page may move only between
        // -400 and 0.
        if (pageSize <= viewSize) {
            return (viewSize - pageSize) / 2f;
        }
        return Math.min(0f, Math.max(viewSize - pageSize, translation));
    }

    private void applyMatrix() {
        // The drawn bitmap needs fit times zoom. The listeners' matrix holds only zoom and
        // translation, because they scale page units by getOriginalImageScale themselves.
        float scale = mFitScale * mZoom;
        mDrawMatrix.setScale(scale, scale);
        mDrawMatrix.postTranslate(mTranslateX, mTranslateY);
        // A placeholder snapshot stays unscaled until the new bitmap arrives.
        if (!(getDrawable() instanceof AsyncDrawable)) {
            setImageMatrix(mDrawMatrix);
        }

        mZoomMatrix.setScale(mZoom, mZoom);
        mZoomMatrix.postTranslate(mTranslateX, mTranslateY);
        notifyMatrixChanged();
    }

    private void notifyMatrixChanged() {
        if (mHotzoneContainer != null) {
            mHotzoneContainer.setHotzoneMatrix(mZoomMatrix, getOriginalImageScale(), mOriginalWidth);
        }
        if (mOnImageChangeListener != null) {
            mOnImageChangeListener.onMatrixChanged(mZoomMatrix);
        }
    }

    private void updateZoomMode() {
        // Listeners hear only of a switch between zoomed in and out, not of each zoom step.
        ZoomMode zoomMode = mZoom > 1f ? ZoomMode.ZOOMED_IN : ZoomMode.ZOOMED_OUT;

        if (zoomMode != mZoomMode) {
            mZoomMode = zoomMode;
            if (mOnInteractionChangedListener != null) {
                mOnInteractionChangedListener.onZoomChanged(zoomMode);
            }
        }
    }
}
