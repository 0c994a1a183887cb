package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.billing.InAppBillingStandInService;
import com.squareup.otto.Bus;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * PMXApplication as Robolectric runs it (robolectric.properties): the services that the app binds
 * while it starts are made ready before, as the system would, and created after it.
 */
public class HostApplication extends PMXApplication {

    /** Classes whose singletons a new process would not have; Robolectric keeps them between tests. */
    private static final String[] PROCESS_SINGLETONS = {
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
        resetProcessState();
        ServiceController<DownloadService> downloadService = prepareService(
                DownloadService.class, new Intent(this, DownloadService.class));
        ServiceController<InAppBillingStandInService> billingService = prepareService(InAppBillingStandInService.class,
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(getPackageName()));
        warmUpBitmapDecoding();
        super.onCreate();
        downloadService.create();
        billingService.create();
    }

    /**
     * Robolectric's native graphics set themselves up on the first decode; done here on the main
     * thread, so that the app's many decoding background threads don't race for it.
     */
    private void warmUpBitmapDecoding() {
        try {
            File file = File.createTempFile("warm-up", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeFileDescriptor(in.getFD());
            }
            BitmapFactory.decodeFile(file.getPath());
            file.delete();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void resetProcessState() {
        try {
            for (String className : PROCESS_SINGLETONS) {
                for (Field field : Class.forName(className).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && !field.getType().isPrimitive() && field.getName().startsWith("m")) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(EventBusProvider.getInstance())).clear();
            // The reader toolbar's static tab choice: a new process opens on the page list.
            com.zaltafen.pmx_client.fragments.ReaderToolbarFragment.mSelectedAdapterType =
                    com.zaltafen.pmx_client.enums.ToolbarAdapterType.PAGE;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private <S extends Service> ServiceController<S> prepareService(Class<S> serviceClass, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(serviceClass, intent);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, serviceClass), controller.get().onBind(intent));
        return controller;
    }
}
