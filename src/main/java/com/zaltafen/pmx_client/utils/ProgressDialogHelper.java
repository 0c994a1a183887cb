package com.zaltafen.pmx_client.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;

/**
 * Holds the one progress dialog the app shows at a time.
 */
public class ProgressDialogHelper {

    private static final String LOG_TAG = ProgressDialogHelper.class.getSimpleName();

    private static ProgressDialog mProgressDialog;

    /**
     * A dialog still showing is dismissed first, so dialogs never stack.
     */
    public static void show(Context context, boolean cancelable) {
        dismiss();
        // The static field holds the dialog, and with it the activity context, until dismiss is
        // called.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.please_wait));
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    public static void dismiss() {
        if (mProgressDialog != null) {
            tryDismissProgressDialog();
            // Cleared even when dismiss threw, so the next show or dismiss does not touch the dead
            // dialog again.
            mProgressDialog = null;
        }
    }

    private static void tryDismissProgressDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The activity that showed the dialog is already gone.
            Log.e(LOG_TAG, ":: tryDismissProgressDialog ::", e);
        }
    }

    public static boolean isShowing() {
        // Also false when the user cancelled the dialog but the reference is still held.
        return mProgressDialog != null && mProgressDialog.isShowing();
    }
}
