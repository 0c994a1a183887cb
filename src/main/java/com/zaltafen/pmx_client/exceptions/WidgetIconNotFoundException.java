package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no widget icon is shown for a widget.
 */
public class WidgetIconNotFoundException extends Exception {

    /**
     * The message carries the widget id, so a log line points to the widget.
     */
    public WidgetIconNotFoundException(long widgetId) {
        super("No widget icon found for widget with id: " + widgetId);
    }
}
