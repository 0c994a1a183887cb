package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;

/**
 * Brings data stored by an older app version up to date, in the background. The number of the
 * last migration done is kept in the preferences; this version has no migration steps beyond
 * recording that number.
 */
public class VersionMigrator {

    private static final int CURRENT_MIGRATION_NUMBER = 1;

    public static void migrateInBackground(AutomatikInvokerTaskListener<Void> listener) {
        // Runs off the main thread; the listener of AutomaticInvokerTask gets the outcome.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground(Void... params) {
                migrateIfNeeded();
                return null;
            }
        });
    }

    private static void migrateIfNeeded() {
        // The stored number only ever rises to CURRENT_MIGRATION_NUMBER, so each migration number
        // is handled once per install.
        if (PreferencesHelper.getMigrationNumber() < CURRENT_MIGRATION_NUMBER) {
            PreferencesHelper.setMigrationNumber(CURRENT_MIGRATION_NUMBER);
        }
    }
}
