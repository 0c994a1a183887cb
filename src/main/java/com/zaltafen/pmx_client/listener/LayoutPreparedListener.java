/*
 * Callback that receives a view once its layout has been prepared.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;

public interface LayoutPreparedListener {

    void onLayoutPrepared(View view);
}
