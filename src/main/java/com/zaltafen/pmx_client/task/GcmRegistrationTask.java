package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Registers the device with the push service for the branding's sender id, in the background. The
 * listener gets the registration id, or the exception of a failed registration.
 */
public class GcmRegistrationTask extends BaseTask<Void, Void, String> {

    private static final String LOG_TAG = GcmRegistrationTask.class.getSimpleName();

    private final Context mContext;

    public GcmRegistrationTask(Context context, TaskListener<String> taskListener) {
        super(taskListener);
        mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Blocks on the network, so it must stay off the UI thread; the sender id comes from
            // the branding.
            return GoogleCloudMessaging.getInstance(mContext).register(Branding.getString(Branding.GCM_SENDER_ID));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::", e);
            // Any exception goes to onTaskFailed; the null result is then ignored.
            mException = e;
            return null;
        }
    }
}
