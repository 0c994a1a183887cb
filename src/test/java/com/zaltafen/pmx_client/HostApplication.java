package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandInService;
import com.zaltafen.pmx_client.utils.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * PMXApplication as Robolectric runs it (robolectric.properties): the services that the app binds
 * while it starts are made ready before, as the system would, and created after it.
 */
public class HostApplication extends PMXApplication {

    @Override
    public void onCreate() {
        ServiceController<DownloadService> downloadService = prepareService(
                DownloadService.class, new Intent(this, DownloadService.class));
        ServiceController<InAppBillingStandInService> billingService = prepareService(InAppBillingStandInService.class,
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(getPackageName()));
        super.onCreate();
        downloadService.create();
        billingService.create();
    }

    private <S extends Service> ServiceController<S> prepareService(Class<S> serviceClass, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(serviceClass, intent);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, serviceClass), controller.get().onBind(intent));
        return controller;
    }
}
