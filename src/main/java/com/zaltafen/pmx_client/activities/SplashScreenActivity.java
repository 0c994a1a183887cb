/*
 * Holds the splash screen until two background jobs report in, then hands over to the main screen.
 * onCreate bumps the session counter, starts account creation and version migration, and schedules
 * a timer task. A latch of two is counted down once by whichever account callback fires and once
 * when migration finishes. The timer task waits on that latch on the timer thread. It then sets
 * the API URLs, registers for push messages on Google builds, starts MainActivity and sends a
 * ping. The splash stays up about two seconds at minimum.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.PingInformation;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GcmHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.VersionMigrator;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends BaseActivity implements AccountCreationListener {

    /**
     * One count for the account callback and one for the migration listener.
     */
    private static final int COUNT_DOWN_AMOUNT = 2;

    /**
     * Minimum time in milliseconds before the timer task runs, measured from mStartTime.
     */
    private static final long TIMEOUT_SPLASH_SCREEN = 2000;

    private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();

    private CountDownLatch mCountDownLatch;

    private ImageView mSplashScreenImage;

    private long mStartTime;

    private Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Each pass through this screen starts with the ETag cache emptied.
        ETagCache.removeAllETags();
        mSplashScreenImage = (ImageView)findViewById(R.id.splash_image_view);
        mCountDownLatch = new CountDownLatch(COUNT_DOWN_AMOUNT);
        increaseSessionId();
        // The start time is taken just before the account request and migration are started, so
        // the time those calls spend on this thread counts toward the two seconds.
        initStartTime();
        AccountHelper.handleCreateAccountRequest(this, this);
        migrateInBackground();
        dismissSplashScreenWithDelay();
    }

    private void increaseSessionId() {
        // Incremented on every onCreate of this activity.
        PreferencesHelper.setSessionId(PreferencesHelper.getSessionId() + 1);
    }

    private void initStartTime() {
        mStartTime = System.currentTimeMillis();
    }

    private void migrateInBackground() {
        VersionMigrator.migrateInBackground(new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void o) {
                mCountDownLatch.countDown();
            }
        });
    }

    private void dismissSplashScreenWithDelay() {
        long currentTime = System.currentTimeMillis();
        // Example: if the calls since mStartTime took 300 ms, delay is 2000 - 300 = 1700 ms; if
        // they took 2500 ms, the negative result is clamped to 0 and the task runs at once.
        long delay = Math.max(TIMEOUT_SPLASH_SCREEN - (currentTime - mStartTime), 0);
        mTimer = new Timer();
        mTimer.schedule(createTimedActivityLauncherTask(), delay);
    }

    private TimerTask createTimedActivityLauncherTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so blocking here does not stall the UI; after the 10 s
                // timeout it continues even if callbacks never arrived. A splash the user has left
                // by then opens nothing.
                waitForCountDowns();
                if (!isFinishing()) {
                    handleLaunchMainActivity();
                }
            }
        };
    }

    private void waitForCountDowns() {
        try {
            // The boolean result is ignored, so a timeout proceeds exactly like a full count; an
            // interrupt is logged and the launch still goes ahead.
            mCountDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, ":: waitForCountDowns ::", e);
        }
    }

    private void handleLaunchMainActivity() {
        // Runs on the timer thread. The API URLs are set before MainActivity starts, and a failure
        // there only shows a toast.
        setApiUrls();
        registerGcmIfGoogle();
        launchMainActivity();
        trySendPingToServerIfPossible();
    }

    private void setApiUrls() {
        try {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void registerGcmIfGoogle() {
        if (Branding.isGoogleAppStore()) {
            registerGcm();
        }
    }

    private void registerGcm() {
        // Registration is posted to the UI thread because this chain runs on the timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GcmHelper().handleRegisterGcm(SplashScreenActivity.this);
            }
        });
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
        // finish() removes the splash so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void trySendPingToServerIfPossible() {
        try {
            // Runs after MainActivity has been started, so the ping does not hold up the switch; a
            // URL error is only logged.
            ServerHelper.sendPingInformationToServerIfAuthTokenAvailable(PingInformation.getAsJsonFromForeground());
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: trySendPingToServerIfPossible ::", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread; a launch that has not run yet is dropped.
        mTimer.cancel();
        // Drops the splash image and its drawing cache so this view no longer holds the bitmap
        // after the activity is gone.
        mSplashScreenImage.setImageDrawable(null);
        mSplashScreenImage.destroyDrawingCache();
    }

    @Override
    public void onAccountCreatedOrUpdated() {
        // Both account callbacks count down, so a failed account request releases the latch just
        // as a success would instead of waiting out the timeout.
        mCountDownLatch.countDown();
    }

    @Override
    public void onAccountCreationFailed() {
        mCountDownLatch.countDown();
    }
}
