/*
 * Tracks one tappable rectangle on a page and draws it on a canvas. The constructor stores the
 * rectangle in page coordinates and builds the paints. Before drawing or hit-testing,
 * setHotzoneScale and setRightOffset should be called, then setHotzonetMatrix, which maps the page
 * rectangle into screen coordinates in mRect. The draw methods, isClicked and the edge and size
 * getters all read that mapped rectangle. The static factories pick a subclass from the widget
 * type.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

public class HotzoneView {

    /**
     * Alpha on a 0–255 scale, applied only to the search fill paint so the fill stays mostly
     * see-through over the page.
     */
    public static final int ALPHA = 50;

    public long mWidgetId;
    public WidgetType mWidgetType;

    /**
     * Screen-space bounds rebuilt by setHotzonetMatrix. It starts as an empty rectangle, so before
     * the first matrix update nothing visible is drawn and isClicked returns false.
     */
    protected RectF mRect;
    /**
     * Page-space bounds as passed to the constructor. They are not changed here and are read on
     * every matrix update.
     */
    protected RectF mOriginalRect;

    /**
     * Scratch buffer for the nine matrix entries, reused by each setHotzonetMatrix call.
     */
    private final float[] mValues = new float[9];

    private float mRightOffset = 0f;
    /**
     * Stays zero until setHotzoneScale is called. With zero, every mapped edge collapses onto the
     * matrix translation point.
     */
    private float mHotzoneScale;


    private Paint mPaint;
    private Paint mPaintSearch;
    private Paint mPaintSearchBorder;

    public HotzoneView(RectF rect, long id, WidgetType widgetType) {
        mWidgetId = id;
        mWidgetType = widgetType;
        mOriginalRect = rect;
        mRect = new RectF();

        iniHotzonePaint();
        initSearchPaint();
    }

    private void iniHotzonePaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(PMXApplication.getInstance().getResources().getColor(R.color.reader_widget_hotzone_highlighting));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        mPaint.setStrokeWidth(2);
    }

    private void initSearchPaint() {
        mPaintSearch = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearch.setColor(PMXApplication.getInstance().getResources().getColor(R.color.reader_search_result_hotzone_highlighting));
        mPaintSearch.setAlpha(ALPHA);
        mPaintSearch.setStyle(Paint.Style.FILL);

        mPaintSearchBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearchBorder.setColor(PMXApplication.getInstance().getResources().getColor(R.color.reader_search_result_hotzone_border));
        mPaintSearchBorder.setStyle(Paint.Style.STROKE);
        mPaintSearchBorder.setStrokeWidth(2);
    }

    /**
     * Fills with the translucent search colour, then strokes the dashed outline on top, so the
     * outline stays visible over the fill.
     */
    public void drawHotzone(Canvas canvas) {
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
        canvas.drawRoundRect(mRect, 5, 5, mPaint);
    }

    public void drawSearchHotzone(Canvas canvas) {
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearchBorder);
    }

    public static HotzoneView createHotzoneView(WidgetControl widgetControl) throws WidgetNotFoundException {HotzoneView hotzoneView;
        // Turns x, y, width and height into edges: x 10 with width 30 gives left 10 and right 40.
        RectF rect = new RectF(widgetControl.mX, widgetControl.mY, widgetControl.mX + widgetControl.mWidth, widgetControl.mY + widgetControl.mHeight);

        // IMAGE and TEXT controls get subclasses that also receive whether the icon string is
        // non-null and non-empty. Every other type uses this base class.
        switch (widgetControl.getType()) {
            case IMAGE:
                hotzoneView = new ImageHotzoneView(rect, widgetControl.getWidgetId(), widgetControl.getType(), !TextUtils.isEmpty(widgetControl.mIcon));
                break;
            case TEXT:
                hotzoneView = new TextHotzoneView(rect, widgetControl.getWidgetId(), widgetControl.getType(), !TextUtils.isEmpty(widgetControl.mIcon));
                break;
            default:
                hotzoneView = new HotzoneView(rect, widgetControl.getWidgetId(), widgetControl.getType());
        }

        return hotzoneView;
    }

    public static HotzoneView createVideoHotzoneView(Widget widget) {
        RectF rect = new RectF(widget.mX, widget.mY, widget.mX + widget.mWidth, widget.mY + widget.mHeight);
        return new VideoHotzoneView(rect, widget.mId, widget.getType());
    }

    public void setHotzonetMatrix(Matrix matrix) {
        // Each edge is translation + (page edge + offset) × hotzone scale × matrix scale,
        // truncated to int. For example, translation 100, left 40, offset 10, hotzone scale 0.5
        // and matrix scale 2 give 100 + 50 × 1 = 150. The offset shifts only the left and right
        // edges.
        matrix.getValues(mValues);

        // the horizontal scale factor is applied to both axes
        int left = (int) (mValues[Matrix.MTRANS_X] + ((mOriginalRect.left + mRightOffset) * (mHotzoneScale * mValues[Matrix.MSCALE_X])));
        int right = (int) (mValues[Matrix.MTRANS_X] + ((mOriginalRect.right + mRightOffset) * (mHotzoneScale * mValues[Matrix.MSCALE_X])));
        int top = (int) (mValues[Matrix.MTRANS_Y] + (mOriginalRect.top * (mHotzoneScale * mValues[Matrix.MSCALE_X])));
        int bottom = (int) (mValues[Matrix.MTRANS_Y] + (mOriginalRect.bottom * (mHotzoneScale * mValues[Matrix.MSCALE_X])));

        mRect.set(left, top, right, bottom);
    }

    public void setHotzoneScale(float scale) {
        mHotzoneScale = scale;
    }

    public void setRightOffset(float rightOffset) {
        mRightOffset = rightOffset;
    }

    public boolean isClicked(int x, int y) {
        // The int point is tested against float bounds. The left and top edges count as inside;
        // the right and bottom edges do not.
        return mRect.contains(x, y);
    }

    public int getLeft() {
        return (int) mRect.left;
    }

    public int getTop() {
        return (int) mRect.top;
    }

    public int getRight() {
        return (int) mRect.right;
    }

    public int getBottom() {
        return (int) mRect.bottom;
    }

    public int getWidth() {
        return (int) (mRect.right - mRect.left);
    }

    public int getHeight() {
        return (int) (mRect.bottom - mRect.top);
    }
}
