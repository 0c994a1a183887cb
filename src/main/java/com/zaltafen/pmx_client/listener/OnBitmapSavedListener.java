/*
 * Callback, taking no arguments, invoked once a bitmap has been saved.
 */
package com.zaltafen.pmx_client.listener;

public interface OnBitmapSavedListener {

    void onBitmapSaved();
}
