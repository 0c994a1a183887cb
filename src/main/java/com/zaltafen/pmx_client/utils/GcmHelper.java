package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.GcmRegistrationTask;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * Registers the device for GCM once Play Services is available, then posts the new registration id
 * to the server through the task callback.
 */
public class GcmHelper implements BaseTask.TaskListener<String> {

	private static final String LOG_TAG = GcmHelper.class.getSimpleName();

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Context mContext;

	/**
	 * The activity is kept as mContext for the later background task and server post, so this
	 * instance holds a reference to it.
	 */
	public void handleRegisterGcm(Activity activity) {
		mContext = activity;
		// Check device for Play Services APK. If check succeeds, proceed with GCM
		// registration.
		if (checkPlayServices(activity)) {
			registerGcmIfNotRegistered();
		} else {
			Log.w(LOG_TAG, "Google GCM not found");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it does not, display a
	 * dialog that allows users to download the APK from the Google Play Store or enable it in the
	 * device's system settings.
	 */
	private boolean checkPlayServices(Activity activity) {
		// Any result other than SUCCESS stops registration. A recovery dialog may be shown, or the
		// activity finished.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			tryToRecoverWithErrorDialog(resultCode, activity);
			return false;
		}
		return true;
	}

	private void tryToRecoverWithErrorDialog(int resultCode, Activity activity) {
		try {
			recoverWithErrorDialog(resultCode, activity);
		} catch (Exception error) {
			Log.e(LOG_TAG, ":: tryToRecoverWithErrorDialog ::", error);
		}
	}

	private void recoverWithErrorDialog(int resultCode, Activity activity) {
		// Recoverable errors show the Play Services dialog under request code 9000. Unrecoverable
		// ones finish the calling activity.
		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		} else {
			Log.i(LOG_TAG, "This device is not supported.");
			activity.finish();
		}
	}

	private void registerGcmIfNotRegistered() {
		if (isNotRegistered()) {
			registerInBackground();
		}
	}

	private boolean isNotRegistered() {
		String registrationId = getRegistrationId();
		return TextUtils.isEmpty(registrationId);
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If the app version changed since the registration, the stored ID is not used.
	 *
	 * @return registration ID, or empty string if there is no valid registration ID.
	 */
	private String getRegistrationId() {
		// An id stored before an app update is treated as missing, which forces a new registration
		// after each update.
		String registrationId = PreferencesHelper.getGcmRegistrationId();
		if (TextUtils.isEmpty(registrationId)) {
			Log.w(LOG_TAG, "GCM registrationId is empty.");
			registrationId = "";
		} else if (Utils.isApplicationUpdated(mContext)) {
			Log.w(LOG_TAG, "App version changed.");
			registrationId = "";
		}
		return registrationId;
	}

	private void registerInBackground() {
		// The registration runs off the main thread. The result arrives in onTaskFinished or
		// onTaskFailed on this instance.
		Utils.executeBackgroundTask(new GcmRegistrationTask(mContext, this), new Void[0]);
	}

	@Override
	public void onTaskFinished(String registrationId) {
		DebugLogger.d("GCM Registration ID = " + registrationId);
		Utils.postGCMRegistrationIdToServer(mContext, registrationId);
	}

	@Override
	public void onTaskFailed(Exception error) {
		// A failure is only logged, with no retry. The next handleRegisterGcm call tries again,
		// because no id was stored.
		Log.e(LOG_TAG, "GCM Registration Id server request failed " + error);
	}

}
