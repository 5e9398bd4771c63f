/*
 * Tests the two boot receivers and the launch service by sending a real boot broadcast through
 * Robolectric. Each test first writes the auto-start setting into the same SQLite key-value table
 * the receivers read. The receivers do their work off the main thread, so the tests wait on their
 * log lines before asserting. The tests then pop started activities and services one at a time
 * from the shadow application.
 */
package com.selravik.tv.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The boot broadcast, as the system delivers it to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    /**
     * The key the receivers look up in the kvs table.
     */
    private static final String KEY = "stores.general.isAutoStartOnBootEnabled";

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
    }

    private SQLiteDatabase settings() {
        // The same database file and table the receivers read. IF NOT EXISTS lets every helper
        // call this again without error.
        SQLiteDatabase db = application.openOrCreateDatabase("essentials_storage.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS kvs (item_key TEXT PRIMARY KEY, item_value TEXT)");
        return db;
    }

    private void autoStart(String value) {
        try (SQLiteDatabase db = settings()) {
            // item_key is the primary key, so a second call replaces the stored value instead of
            // adding a row.
            db.execSQL("INSERT OR REPLACE INTO kvs VALUES (?, ?)", new Object[]{KEY, value});
        }
    }

    /** Waits, boundedly, until the tag has logged a line that contains the text. */
    private static void awaitLog(String tag, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass idles the main looper, so anything the receivers posted there runs before the
        // logs are checked again.
        while (ShadowLog.getLogsForTag(tag).stream().noneMatch(log -> log.msg.contains(text))) {
            if (System.currentTimeMillis() > deadline) {
                fail(tag + " never logged " + text);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void boot() {
        // Robolectric delivers the broadcast to the manifest's receivers only when the main looper
        // is idled.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLaunchesLauncher(Intent intent) {
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Masking keeps the check to these two flags, so the intent may carry others.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    private void assertNothingStarted() {
        assertNull(shadowOf(application).getNextStartedActivity());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void enabledInAnyCaseStartsLauncherAndLaunchService() throws Exception {
        // Upper-case "TRUE" shows that the value is matched without regard to case; otherTest uses
        // "true".
        autoStart("TRUE");
        boot();

        awaitLog("SideloadBootReceiver", "FOREGROUND SERVICE STARTED SUCCESSFULLY");
        // The sideload receiver starts the foreground launch service, not the activity itself.
        assertEquals(SideloadBootLaunchService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        // No activity yet: the launcher activity popped below comes from the Google receiver,
        // after its own log line.
        assertNull(shadowOf(application).getNextStartedActivity());

        awaitLog("GoogleBootReceiver", "START INTENT SENT SUCCESSFULLY");
        assertLaunchesLauncher(shadowOf(application).getNextStartedActivity());
    }

    private void assertBootStartsNothing() throws InterruptedException {
        // Clearing the logs keeps awaitLog from matching the lines of an earlier boot in the same
        // test.
        ShadowLog.clear();
        boot();
        awaitLog("GoogleBootReceiver", "AUTO-START IS DISABLED");
        awaitLog("SideloadBootReceiver", "AUTO-START IS DISABLED");
        assertNothingStarted();
    }

    @Test
    public void anythingButTrueStartsNothing() throws Exception {
        // First case: no settings database at all.
        assertBootStartsNothing();

        try (SQLiteDatabase db = application.openOrCreateDatabase("essentials_storage.db", Context.MODE_PRIVATE, null)) {
            // Second case: the database exists but has no kvs table.
            db.execSQL("CREATE TABLE other (x TEXT)");
        }
        assertBootStartsNothing();

        // Third case: an empty kvs table with no auto-start row.
        settings().close();
        assertBootStartsNothing();

        autoStart("false");
        assertBootStartsNothing();
    }

    @Test
    public void otherActionsAreIgnored() {
        autoStart("true");
        // onReceive is called directly, past the manifest's intent filter, so this checks that the
        // receivers test the action themselves.
        new GoogleBootReceiver().onReceive(application, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        new SideloadBootReceiver().onReceive(application, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNothingStarted();
    }

    @Test
    public void launchServiceRunsInForegroundStartsLauncherAndStops() throws Exception {
        ServiceController<SideloadBootLaunchService> controller =
                Robolectric.buildService(SideloadBootLaunchService.class).create().startCommand(0, 1);
        SideloadBootLaunchService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("boot_launch_channel", notification.getChannelId());
        assertEquals("Starting Launcher", notification.extras.getString(Notification.EXTRA_TITLE));

        awaitLog("BootLaunchService", "ACTIVITY LAUNCHED SUCCESSFULLY");
        assertLaunchesLauncher(shadowOf(application).getNextStartedActivity());
        // The service stops itself once the activity has been started.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
