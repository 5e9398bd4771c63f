package com.selravik.tv.launcher.ui;

import com.getcapacitor.BridgeActivity;

/**
 * The app's main screen: the Capacitor bridge that hosts the web front end. LauncherActivity
 * starts it with the extras it was launched with.
 */
public class AndroidViewActivity extends BridgeActivity {
}
