/*
 * Shows alert dialogs with one, two or three buttons, built from string resource ids. Every
 * overload makes a new builder on the given context, sets the title, message and buttons, and
 * shows the dialog at once. Any exception while building or showing is caught and logged, so
 * callers get no sign of failure. When buttons share one listener, the listener tells them apart
 * by its which argument (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
 */
package com.zaltafen.pmx_client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zaltafen.pmx_client.R;

public class DialogHelper {

	private static final String LOG_TAG = DialogHelper.class.getSimpleName();

	/**
	 * With a null listener, the OK button only closes the dialog.
	 */
	public static void showSingleAlertDialog(Context context, int textIdTitle, int textIdMessage) {
		showSingleAlertDialog(context, textIdTitle, textIdMessage, null);
	}

	public static void showSingleAlertDialog(Context context, int textIdTitle, int textIdMessage,
	                                         DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(textIdTitle);
			alertBuilder.setMessage(textIdMessage);
			alertBuilder.setPositiveButton(R.string.ok, listener);
			// Back and outside taps cannot close the dialog, so OK is the only way out and the
			// listener sees every close.
			alertBuilder.setCancelable(false);
			alertBuilder.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: showSingleAlertDialog ::", e);
		}
	}

	/**
	 * Same as the overload above, but the message is ready text, such as a server error, not a
	 * resource id.
	 */
	public static void showSingleAlertDialog(Context context, int textIdTitle, String message,
	                                         DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(textIdTitle);
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton(R.string.ok, listener);
			alertBuilder.setCancelable(false);
			alertBuilder.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: showSingleAlertDialog ::", e);
		}
	}

	/**
	 * The back key can still close this dialog without any button, and then the listener is not
	 * called.
	 */
	public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg,
	                                   DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(textIdTitle);
			alertBuilder.setMessage(textIdMessage);
			alertBuilder.setPositiveButton(textIdPos, listener);
			alertBuilder.setNegativeButton(textIdNeg, listener);
			alertBuilder.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: showAlertDialog ::", e);
		}
	}

	public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos, int textIdNeg,
			boolean setCancelable, DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(textIdTitle);
			alertBuilder.setMessage(textIdMessage);
			alertBuilder.setPositiveButton(textIdPos, listener);
			alertBuilder.setNegativeButton(textIdNeg, listener);
			// Passing false makes a button press the only way to close the dialog.
			alertBuilder.setCancelable(setCancelable);
			alertBuilder.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: showAlertDialog ::", e);
		}
	}

	/**
	 * Buttons appear in Android's own order, which can differ from the order of the arguments.
	 */
	public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage, int textIdPos,
	                                   int textIdNeutral, int textIdNeg, DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(textIdTitle);
			alertBuilder.setMessage(textIdMessage);
			alertBuilder.setPositiveButton(textIdPos, listener);
			alertBuilder.setNeutralButton(textIdNeutral, listener);
			alertBuilder.setNegativeButton(textIdNeg, listener);
			alertBuilder.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: showAlertDialog ::", e);
		}
	}

	/**
	 * The buttons use the app's shared OK and Cancel strings.
	 */
	public static void showAlertDialog(Context context, int textIdTitle, int textIdMessage,
	                                   DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(textIdTitle);
			alertBuilder.setMessage(textIdMessage);
			alertBuilder.setPositiveButton(R.string.ok, listener);
			alertBuilder.setNegativeButton(R.string.cancel, listener);
			alertBuilder.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: showAlertDialog ::", e);
		}
	}

}
