package com.zaltafen.pmx_client.listener;

import android.graphics.Matrix;

/**
 * Told whenever the zoom or pan matrix of the page image changes.
 */
public interface OnImageChangeListener {

    void onMatrixChanged(Matrix matrix);
}
