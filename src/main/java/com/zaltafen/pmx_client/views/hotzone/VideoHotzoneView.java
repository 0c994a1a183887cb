package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;

/**
 * The area of a video widget on the page, where the inline video is placed. Taps and highlighting
 * belong to the widget's controls, so this one is neither drawn nor clickable.
 */
public class VideoHotzoneView extends HotzoneView {

    /**
     * Takes no icon flag, since this hotzone never draws either way.
     */
    public VideoHotzoneView(RectF rect, long id, WidgetType widgetType) {
        super(rect, id, widgetType);
    }

    @Override
    public void drawHotzone(Canvas canvas) {
        // the controls are drawn instead
    }

    @Override
    public void drawSearchHotzone(Canvas canvas) {
        // the controls are drawn instead
    }

    @Override
    public boolean isClicked(int x, int y) {
        // No point ever hits it, so this hotzone never takes a tap.
        return false;
    }
}
