/*
 * On a boot-completed broadcast, this receiver reads a stored auto-start setting from a key-value
 * table in one of the app's SQLite databases. If the value is "true", it waits three seconds and
 * then starts LauncherActivity in a fresh task. onReceive hands the work to a new thread and uses
 * goAsync so the broadcast stays open until checkAndStartApp returns or throws. A missing database
 * file, a missing row, a null value or a read error all leave the setting at its "false" default,
 * so nothing is launched.
 */
package com.selravik.tv.launcher.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

public class GoogleBootReceiver extends BroadcastReceiver {

    private static final String TAG = "GoogleBootReceiver";

    /**
     * Database file, table, columns and row key that together locate the auto-start setting; they
     * must match the stored schema, or the query finds no row and the default "false" applies.
     */
    private static final String DATABASE_NAME = "essentials_storage.db";
    private static final String TABLE_NAME = "kvs";
    private static final String COL_KEY = "item_key";
    private static final String COL_VALUE = "item_value";
    private static final String TARGET_KEY = "stores.general.isAutoStartOnBootEnabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both arguments are needed later, so a null in either ends the call with only a log line.
        if (context == null || intent == null) {
            Log.e(TAG, "onReceive: CONTEXT OR INTENT IS NULL. ABORTING.");
            return;
        }

        String action = intent.getAction();

        // Every other action falls through and does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "onReceive: BOOT COMPLETED EVENT RECEIVED.");

            // goAsync lets onReceive return while the thread runs; the finally block must call
            // finish exactly once, or the broadcast is never marked done.
            final PendingResult pendingResult = goAsync();
            // The application context is captured because the thread outlives this onReceive call
            // and its context.
            final Context appContext = context.getApplicationContext();

            new Thread(() -> {
                // Throwable rather than Exception is caught, so even an Error is logged and finish
                // still runs in the finally.
                try {
                    checkAndStartApp(appContext);
                } catch (Throwable t) {
                    Log.e(TAG, "onReceive: CRITICAL ERROR DURING BOOT HANDLING.", t);
                } finally {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }).start();
        }
    }

    /**
     * Reads the setting and compares it to "true" ignoring case, so a stored "TRUE" launches while
     * "1", "yes" or a null column value do not.
     */
    private void checkAndStartApp(Context context) {
        String value = "false";

        File dbFile = context.getDatabasePath(DATABASE_NAME);

        if (dbFile != null && dbFile.exists()) {
            // The database is opened read-only, and try-with-resources closes the cursor and then
            // the database even when the query throws.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                try (Cursor cursor = db.query(
                        TABLE_NAME,
                        new String[]{COL_VALUE},
                        COL_KEY + "=?",
                        new String[]{TARGET_KEY},
                        null, null, null
                )) {
                    // Only the first matching row is read, so duplicate keys beyond it are
                    // ignored; an empty cursor leaves the default in place.
                    if (cursor != null && cursor.moveToFirst()) {
                        value = cursor.getString(0);
                    }
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "checkAndStartApp: SQLITE ERROR READING CONFIGURATION.", e);
            } catch (Exception e) {
                Log.e(TAG, "checkAndStartApp: GENERAL ERROR READING DATABASE.", e);
            }
        } else {
            Log.w(TAG, "checkAndStartApp: DATABASE FILE NOT FOUND (" + DATABASE_NAME + "). ASSUMING FALSE.");
        }

        Log.d(TAG, "checkAndStartApp: CONFIGURATION VALUE FOR AUTO-START: " + value);

        if ("true".equalsIgnoreCase(value)) {
            Log.i(TAG, "checkAndStartApp: AUTO-START IS ENABLED. PREPARING TO LAUNCH.");

            // Validación del permiso de superposición en Android 10+
            try {
                // This check only logs a warning; the launch below goes ahead whatever it finds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!Settings.canDrawOverlays(context)) {
                        Log.w(TAG, "checkAndStartApp: PERMISSION WARNING: 'DISPLAY OVER OTHER APPS' IS DENIED. LAUNCH MAY FAIL ON ANDROID 10+.");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "checkAndStartApp: FAILED TO CHECK OVERLAY PERMISSION.", e);
            }

            // Espera para la estabilidad del sistema tras el arranque
            try {
                Log.d(TAG, "checkAndStartApp: WAITING 3 SECONDS FOR SYSTEM STABILITY...");
                // An interrupt cuts the wait short but does not stop the launch; the interrupt
                // flag is restored for the thread's later code.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.w(TAG, "checkAndStartApp: SLEEP INTERRUPTED.", e);
                Thread.currentThread().interrupt();
            }

            try {
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TASK combined with it empties any existing task for this activity before
                // it starts.
                Intent startIntent = new Intent(context, LauncherActivity.class);

                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Define el Intent con acción MAIN y categoría LAUNCHER
                startIntent.setAction(Intent.ACTION_MAIN);
                // The intent already names its component, so the action and category only describe
                // it; they do not change which activity starts.
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                context.startActivity(startIntent);
                Log.i(TAG, "checkAndStartApp: START INTENT SENT SUCCESSFULLY.");

            } catch (SecurityException e) {
                // Every failure is logged once and the thread ends; nothing retries.
                Log.e(TAG, "checkAndStartApp: SECURITY EXCEPTION. BACKGROUND START BLOCKED BY OS. GRANT 'DISPLAY OVER OTHER APPS'.", e);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "checkAndStartApp: ACTIVITY NOT FOUND. IS LAUNCHERACTIVITY DECLARED IN MANIFEST?", e);
            } catch (Exception e) {
                Log.e(TAG, "checkAndStartApp: FAILED TO START LAUNCHERACTIVITY.", e);
            }
        } else {
            Log.i(TAG, "checkAndStartApp: AUTO-START IS DISABLED BY CONFIGURATION.");
        }
    }
}
