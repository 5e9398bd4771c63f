/*
 * Opens the app's main screen as a Capacitor bridge with the AppManager plugin registered, then
 * starts the legacy-data migration once the bridge exists.
 */
package com.selravik.tv.launcher.ui;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.sytebex.plugins.appmanager.AppManagerPlugin;

/**
 * The app's main screen: the Capacitor bridge that hosts the web front end. LauncherActivity
 * starts it with the extras it was launched with. Once it is created, the old launcher's data is
 * migrated.
 */
public class AndroidViewActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, because BridgeActivity builds its bridge during
        // onCreate from the plugins registered up to then.
        registerPlugin(AppManagerPlugin.class);
        super.onCreate(savedInstanceState);
        LegacyMigrationManager.migrateIfNeeded(this);
    }
}
