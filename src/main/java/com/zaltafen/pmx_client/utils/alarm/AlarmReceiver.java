package com.zaltafen.pmx_client.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.zaltafen.pmx_client.models.PingInformation;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

/**
 * Once a day, while the app is installed, tells the server that the app is still in use: a ping
 * marked as not coming from the foreground.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = AlarmReceiver.class.getSimpleName();

    /**
     * Setting the alarm again replaces the earlier one (same PendingIntent).
     */
    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; an alarm due while it sleeps fires at the
        // next wake-up. The first ping comes about one day after the call.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                createAlarmIntent(context));
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same request code and intent give the same PendingIntent, which is why a new
        // setAlarm replaces the earlier one. FLAG_IMMUTABLE is required for PendingIntents on
        // newer Android versions.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only BaseServerUrlException is caught and logged; the ping is simply skipped until
            // the next alarm.
            ServerHelper.sendPingInformationToServerIfAuthTokenAvailable(PingInformation.getAsJsonFromBackground());
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: onReceive ::", e);
        }
    }
}
