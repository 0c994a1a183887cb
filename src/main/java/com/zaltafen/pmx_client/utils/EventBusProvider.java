package com.zaltafen.pmx_client.utils;

import com.squareup.otto.Bus;

/**
 * The app's single Otto bus. Events are posted and received on the main thread (background
 * workers hand theirs over through DownloadMessageHandler).
 */
public class EventBusProvider {

    /**
     * Otto's default Bus enforces the main thread, so a post from any other thread throws.
     */
    private static final Bus mBus = new Bus();

    public static Bus getInstance() {
        return mBus;
    }
}
