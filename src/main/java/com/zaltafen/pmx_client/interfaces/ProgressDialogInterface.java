/*
 * Lets a component ask its host to show or dismiss a progress dialog.
 */
package com.zaltafen.pmx_client.interfaces;

public interface ProgressDialogInterface {

    void showProgressDialog();

    void dismissProgressDialog();
}
