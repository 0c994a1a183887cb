package com.zaltafen.pmx_client.listener;

import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Called on the main thread once a separate widget download returned, whether it worked or not.
 */
public interface DownloadListener {

    void onWidgetDownloaded(Widget widget);
}
