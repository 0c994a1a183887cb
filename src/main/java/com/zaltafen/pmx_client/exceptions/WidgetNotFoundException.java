package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when a widget is not stored or not linked.
 */
public class WidgetNotFoundException extends Exception {

    public WidgetNotFoundException(long widgetId) {
        super("No widget found with id: " + widgetId);
    }

    /**
     * Takes the whole message, for cases not keyed by one widget id.
     */
    public WidgetNotFoundException(String message) {
        super(message);
    }
}
