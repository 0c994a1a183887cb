package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * A hotzone was tapped; the reader opens its widget.
 */
public class HotzoneClickEvent {

    /**
     * Id of the widget that belongs to the tapped hotzone.
     */
    private final long mWidgetId;

    public HotzoneClickEvent(long widgetId) {
        mWidgetId = widgetId;
    }

    public long getWidgetId() {
        return mWidgetId;
    }
}
