package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent layer over a page image holding the hotzones of its one or two pages. It follows
 * the image's zoom matrix, resolves taps to widgets and flashes hotzones on request. It takes no
 * touches itself; the image view below hands its taps over.
 */
public class HotzoneContainerView extends View {

    /**
     * Must match no real widget id, or that widget's hotzones would draw as highlighted.
     */
    private static final long NO_WIDGET_ID = -1;
    private static final int HOTZONES_HIGHLIGHT_DURATION_MS = 1000;
    private static final int SEARCH_HIGHLIGHT_DURATION_MS = 3000;
    private static final int FADE_OUT_DURATION_MS = 500;

    private List<HotzoneView> mPrimePageHotzones = new ArrayList<HotzoneView>();
    private List<HotzoneView> mSecondPageHotzones = new ArrayList<HotzoneView>();

    /**
     * Null until the image view first reports its matrix; hotzones stay untransformed until then.
     */
    private Matrix mMatrix;
    private float mImageScale;
    private int mOriginalWidth;

    private boolean mIsAllHighlighted;
    private long mHighlightedWidgetId = NO_WIDGET_ID;

    public HotzoneContainerView(Context context) {
        super(context);
    }

    public HotzoneContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the hotzones of both pages off the main thread; a page id of 0 (no page on that side)
     * has none.
     */
    public void initHotzonesAsync(final long primePageId, final long secondPageId) {
        // The loaded lists replace the current ones only on the main thread, in onPostExecute.
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {

            private List<HotzoneView> mPrimeHotzones;
            private List<HotzoneView> mSecondHotzones;

            @Override
            protected Void doInBackground(Void... params) {
                mPrimeHotzones = DatabaseHelper.getHotzoneViewsOfPage(primePageId);
                mSecondHotzones = DatabaseHelper.getHotzoneViewsOfPage(secondPageId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The results may arrive after the matrix, so setHotzones applies the current
                // matrix again.
                setHotzones(mPrimeHotzones, mSecondHotzones);
            }
        });
    }

    private void setHotzones(List<HotzoneView> primePageHotzones, List<HotzoneView> secondPageHotzones) {
        mPrimePageHotzones = primePageHotzones;
        mSecondPageHotzones = secondPageHotzones;
        applyMatrixToHotzones();
        invalidate();
    }

    /**
     * Called by the image view whenever its zoom matrix changes. The scale maps page coordinates
     * to view pixels at zoom 1; hotzones of the second page are shifted by the first page's
     * width.
     */
    public void setHotzoneMatrix(Matrix matrix, float imageScale, int originalWidth) {
        // A copy, because the image view keeps changing the same Matrix instance it passes here.
        mMatrix = new Matrix(matrix);
        mImageScale = imageScale;
        mOriginalWidth = originalWidth;
        applyMatrixToHotzones();
        invalidate();
    }

    private void applyMatrixToHotzones() {
        if (mMatrix != null) {
            for (HotzoneView hotzoneView : mPrimePageHotzones) {
                hotzoneView.setHotzoneScale(mImageScale);
                hotzoneView.setHotzonetMatrix(mMatrix);
            }

            for (HotzoneView hotzoneView : mSecondPageHotzones) {
                hotzoneView.setHotzoneScale(mImageScale);
                // Second-page hotzones are shifted right by the left page's width in page units.
                hotzoneView.setRightOffset(mOriginalWidth);
                hotzoneView.setHotzonetMatrix(mMatrix);
            }
        }
    }

    private List<HotzoneView> getAllHotzones() {
        // The prime page comes first, so where hotzones overlap, the prime page wins a tap.
        List<HotzoneView> hotzones = new ArrayList<HotzoneView>(mPrimePageHotzones);
        hotzones.addAll(mSecondPageHotzones);
        return hotzones;
    }

    /**
     * Posts a HotzoneClickEvent for the first hotzone under the tap, or a HotzoneClickMissedEvent
     * when the tap hit none.
     */
    public void performHotzoneClick(int x, int y) {
        for (HotzoneView hotzoneView : getAllHotzones()) {
            // x and y are view pixels of the tap, cut to int by the image view.
            if (hotzoneView.isClicked(x, y)) {
                EventBusProvider.getInstance().post(new HotzoneClickEvent(hotzoneView.mWidgetId));
                return;
            }
        }

        EventBusProvider.getInstance().post(new HotzoneClickMissedEvent());
    }

    /**
     * A video widget has a hotzone per control and one for its whole area; the area is preferred,
     * because the inline video is placed there.
     */
    public HotzoneView getHotzoneView(long widgetId) throws HotzoneViewNotFoundException {
        HotzoneView foundHotzoneView = null;

        for (HotzoneView hotzoneView : getAllHotzones()) {
            if (hotzoneView.mWidgetId == widgetId) {
                // A video area hotzone ends the search at once; otherwise the first match in page
                // order is kept.
                if (hotzoneView instanceof VideoHotzoneView) {
                    return hotzoneView;
                }
                if (foundHotzoneView == null) {
                    foundHotzoneView = hotzoneView;
                }
            }
        }

        // No hotzone with that id exists on either page.
        if (foundHotzoneView == null) {
            throw new HotzoneViewNotFoundException(widgetId);
        }

        return foundHotzoneView;
    }

    /**
     * Highlights the hotzones of one widget (a search hit) for a few seconds, then fades out.
     */
    public void animateHotzoneOfWidget(long widgetId) {
        // The all-hotzones flag is not cleared, so a running full flash and a search highlight can
        // show together.
        mHighlightedWidgetId = widgetId;
        startHighlightAnimation(SEARCH_HIGHLIGHT_DURATION_MS);
    }

    /**
     * Flashes every hotzone of the page(s) for a second.
     */
    public void animateAllHotzones() {
        mIsAllHighlighted = true;
        startHighlightAnimation(HOTZONES_HIGHLIGHT_DURATION_MS);
    }

    private void startHighlightAnimation(int highlightDuration) {
        // Cancel first: an end action runs only when the fade ends normally, so the old fade
        // cannot reset the new highlight.
        animate().cancel();
        // Full opacity restarts the flash even if a fade was halfway through.
        setAlpha(1f);
        invalidate();
        animate().alpha(0f).setStartDelay(highlightDuration).setDuration(FADE_OUT_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        resetHighlight();
                    }
                });
    }

    /**
     * Also stops a running highlight and removes it.
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        // super.clearAnimation stops only View animations, not the animate() fade, so that is
        // cancelled too.
        animate().cancel();
        resetHighlight();
    }

    private void resetHighlight() {
        mIsAllHighlighted = false;
        mHighlightedWidgetId = NO_WIDGET_ID;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn unless a highlight is set; the fade works through the alpha of the
        // whole layer.
        for (HotzoneView hotzoneView : getAllHotzones()) {
            if (mIsAllHighlighted) {
                hotzoneView.drawHotzone(canvas);
            }
            if (hotzoneView.mWidgetId == mHighlightedWidgetId) {
                hotzoneView.drawSearchHotzone(canvas);
            }
        }
    }
}
