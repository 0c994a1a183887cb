package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.views.ImageZoomView;

/**
 * Result of loading a page bitmap into its view.
 */
public interface OnPageLoadedListener {

    void onPageBitmapLoaded(ImageZoomView pageImage);

    void onPageLoadingFailed();
}
