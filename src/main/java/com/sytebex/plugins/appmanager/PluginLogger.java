/*
 * Passes the plugin's debug, warning and error lines straight to android.util.Log with the
 * caller's tag, so all its logging goes through one place.
 */
package com.sytebex.plugins.appmanager;

import android.util.Log;

/**
 * The plugin's log calls, written to android.util.Log.
 */
public final class PluginLogger {

    private PluginLogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
