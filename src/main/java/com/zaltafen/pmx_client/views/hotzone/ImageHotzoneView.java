package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

/**
 * Hotzone of an image widget. When its control shows an icon, the icon already marks the spot, so
 * the hotzone outline is not flashed.
 */
public class ImageHotzoneView extends HotzoneView {

    private final boolean mHasIcon;

    public ImageHotzoneView(RectF rect, long id, WidgetType widgetType, boolean hasIcon) {
        super(rect, id, widgetType);
        mHasIcon = hasIcon;
    }

    /**
     * Icons are shown only in the "all" widget icon mode of the profile.
     */
    private boolean isIconShown() {
        // The preference is read on every draw, so a change of icon mode shows at the next draw
        // without rebuilding the hotzone.
        return mHasIcon && PreferencesHelper.shouldShowAllWidgetIcons();
    }

    @Override
    public void drawHotzone(Canvas canvas) {
        // With the icon shown, no outline is drawn at all; without an icon, or in another icon
        // mode, the base outline is drawn.
        if (!isIconShown()) {
            super.drawHotzone(canvas);
        }
    }
}
