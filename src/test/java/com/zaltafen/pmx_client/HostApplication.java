package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandInService;
import com.squareup.otto.Bus;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * PMXApplication as Robolectric runs it (robolectric.properties): the services that the app binds
 * while it starts are made ready before, as the system would, and created after it.
 */
public class HostApplication extends PMXApplication {

    /** Classes whose singletons a new process would not have; Robolectric keeps them between tests. */
    private static final String[] PROCESS_SINGLETONS = {
            "com.zaltafen.pmx_client.PMXApplication",
            "com.zaltafen.pmx_client.database.DatabaseAdapter",
            "com.zaltafen.pmx_client.utils.Branding",
            "com.zaltafen.pmx_client.utils.PreferencesHelper",
            "com.zaltafen.pmx_client.utils.ProgressDialogHelper",
            "com.zaltafen.pmx_client.utils.download.DownloadManager",
            "com.zaltafen.pmx_client.utils.inappbilling.GoogleIabServiceHelper",
            "com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper",
            "com.zaltafen.server.communication.ServerHelper",
            "com.zaltafen.server.communication.ServerUrlHolder",
    };

    @Override
    public void onCreate() {
        // Robolectric's native runtime (SQLite, graphics) loads on first use and its JNI code looks up
        // the java.nio buffer classes; both happen here on the main thread, before the app's
        // background threads (bitmap decoding, downloads) can race for them: seen to hang or abort.
        java.nio.Buffer[] buffers = {java.nio.ByteBuffer.allocate(1), java.nio.CharBuffer.allocate(1),
                java.nio.ShortBuffer.allocate(1), java.nio.IntBuffer.allocate(1), java.nio.LongBuffer.allocate(1),
                java.nio.FloatBuffer.allocate(1), java.nio.DoubleBuffer.allocate(1)};
        org.robolectric.nativeruntime.DefaultNativeRuntimeLoader.injectAndLoad();
        // Earlier tasks must finish before the reset; otherwise their results would land in the
        // freshly cleared singletons.
        finishEarlierBackgroundTasks();
        resetProcessState();
        // The bindings are registered before super.onCreate(), which binds these services. The
        // services' onCreate runs only afterwards.
        ServiceController<DownloadService> downloadService = prepareService(
                DownloadService.class, new Intent(this, DownloadService.class));
        ServiceController<InAppBillingStandInService> billingService = prepareService(InAppBillingStandInService.class,
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(getPackageName()));
        super.onCreate();
        downloadService.create();
        billingService.create();
    }

    /**
     * A new process has no background tasks of an earlier one; Robolectric shares AsyncTask's pool
     * between tests, so an earlier test's tasks are let finish, with the results they post to the
     * main thread, before the singletons are reset.
     */
    private static void finishEarlierBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is capped at 10 s, after which startup goes on even with tasks still active.
        long end = System.currentTimeMillis() + 10000;
        try {
            do {
                // Idling runs the results that earlier tasks posted to the main thread. The loop
                // repeats because those results can start new tasks.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            } while ((pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                    && System.currentTimeMillis() < end);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void resetProcessState() {
        try {
            for (String className : PROCESS_SINGLETONS) {
                for (Field field : Class.forName(className).getDeclaredFields()) {
                    // Only static, non-final, non-primitive fields whose names start with "m" are
                    // cleared. Constants and primitive statics keep their values.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && !field.getType().isPrimitive() && field.getName().startsWith("m")) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // Otto's handler map is private. Clearing it drops subscribers that earlier tests
            // registered on the shared bus.
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(EventBusProvider.getInstance())).clear();
            // A new process runs no animation of an earlier one; a left-over one would keep the
            // animation handler from scheduling frames for new ones.
            com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
            // The reader toolbar's static tab choice: a new process opens on the page list.
            com.zaltafen.pmx_client.fragments.ReaderToolbarFragment.mSelectedAdapterType =
                    com.zaltafen.pmx_client.enums.ToolbarAdapterType.PAGE;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private <S extends Service> ServiceController<S> prepareService(Class<S> serviceClass, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(serviceClass, intent);
        // onBind is called here on a service that is not yet created. bindService with an equal
        // intent is then connected to this binder.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, serviceClass), controller.get().onBind(intent));
        return controller;
    }
}
