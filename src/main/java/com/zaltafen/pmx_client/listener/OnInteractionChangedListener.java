package com.zaltafen.pmx_client.listener;

/**
 * Told when the page image is zoomed in or back out.
 */
public interface OnInteractionChangedListener {

    enum ZoomMode {
        ZOOMED_OUT,
        ZOOMED_IN
    }

    void onZoomChanged(ZoomMode zoomMode);
}
