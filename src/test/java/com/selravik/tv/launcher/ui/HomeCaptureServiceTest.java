/*
 * Tests the home-capture accessibility service by calling its connection, window and key callbacks
 * directly. The tests read the shared preferences the service uses and pop every launch it starts.
 * Each launch must be a redirect to LauncherActivity carrying the trigger reason. A helper sets
 * the app's process importance to test how the service acts when the app is in the foreground. One
 * test advances Robolectric's clock to trace the service's lockout after launches that come too
 * fast.
 */
package com.selravik.tv.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The accessibility service, driven as the system drives it. The service class is
 * instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selravik.tv.launcher.ui.HomeCaptureService")
public class HomeCaptureServiceTest {

    /**
     * The stock launcher package that the service uses by default when no list is stored.
     */
    private static final String STOCK = "com.google.android.tvlauncher";

    private Application application;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The file the service reads allowSystemLauncher and stockLaunchers from, and where it
        // writes isHomeTriggeredBeforeLaunch.
        prefs = application.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** A connected service; its own launch on connecting is taken off the started list. */
    private HomeCaptureService connect() {
        HomeCaptureService service = Robolectric.buildService(HomeCaptureService.class).create().get();
        // The service controller does not connect the service, so onServiceConnected is called by
        // hand.
        service.onServiceConnected();
        // Connecting launches the launcher once; popping that launch here leaves later checks with
        // only their own launches.
        assertEquals("serviceConnected", next().getStringExtra("essentials_trigger_reason"));
        return service;
    }

    private Intent next() {
        return shadowOf(application).getNextStartedActivity();
    }

    private static void window(HomeCaptureService service, String packageName) {
        // The service looks only at the event type and the package name.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private void assertRedirected() {
        Intent intent = next();
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("homeAccessibilityTriggered", intent.getStringExtra("essentials_trigger_reason"));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, intent.getFlags() & flags);
    }

    private void setAppInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = application.getPackageName();
        // CACHED stands for the app being in the background, so the service's foreground check
        // fails.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void connectingAsksForWindowsAndKeysAndLaunches() {
        HomeCaptureService service = connect();
        // The info the service set when it connected, read from AccessibilityService's private
        // field.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
        // Connecting alone records no home trigger.
        assertNull(prefs.getString("isHomeTriggeredBeforeLaunch", null));
    }

    @Test
    public void stockLauncherWindowRedirectsUnlessAllowed() {
        HomeCaptureService service = connect();
        setAppInForeground(true);
        window(service, STOCK);
        // In the foreground the window is redirected, but isHomeTriggeredBeforeLaunch stays unset.
        assertRedirected();
        assertNull(prefs.getString("isHomeTriggeredBeforeLaunch", null));

        setAppInForeground(false);
        window(service, STOCK);
        assertRedirected();
        // In the background the redirect also sets isHomeTriggeredBeforeLaunch to the string
        // "true".
        assertEquals("true", prefs.getString("isHomeTriggeredBeforeLaunch", null));

        prefs.edit().putString("allowSystemLauncher", "true").commit();
        window(service, STOCK);
        // While allowSystemLauncher is "true", the stock launcher's window is left alone.
        assertNull(next());

        for (String ignored : new String[]{"com.android.systemui", "com.android.tv.settings",
                "com.google.android.permissioncontroller", "com.android.packageinstaller"}) {
            window(service, ignored);
            // System UI, settings and installer windows keep the allowance in place.
            assertEquals("true", prefs.getString("allowSystemLauncher", null));
        }

        window(service, application.getPackageName());
        // The app's own window clears the allowance, and so does any other app's window below.
        assertEquals("false", prefs.getString("allowSystemLauncher", null));

        prefs.edit().putString("allowSystemLauncher", "true").commit();
        window(service, "org.example.video");
        assertEquals("false", prefs.getString("allowSystemLauncher", null));
        // An ordinary app's window is never redirected.
        assertNull(next());
    }

    @Test
    public void storedStockLauncherListReplacesTheDefaults() {
        // A stored JSON list replaces the default list, so the default stock package is no longer
        // redirected.
        prefs.edit().putString("stockLaunchers", "[\"org.example.oldhome\"]").commit();
        HomeCaptureService service = connect();
        window(service, STOCK);
        assertNull(next());
        window(service, "org.example.oldhome");
        assertRedirected();

        // The list is read again on each event, so a change takes effect without reconnecting.
        prefs.edit().putString("stockLaunchers", "[\"org.example.newhome\"]").commit();
        window(service, "org.example.oldhome");
        assertNull(next());
        window(service, "org.example.newhome");
        assertRedirected();
    }

    @Test
    public void badOrEmptyStockLauncherListFallsBackToTheDefaults() {
        // Unparsable JSON and an empty array both fall back to the default list.
        for (String stored : new String[]{"not json", "[]"}) {
            prefs.edit().putString("stockLaunchers", stored).commit();
            window(connect(), STOCK);
            assertRedirected();
        }
    }

    @Test
    public void homeKeysAreConsumedAndLaunchOnRelease() {
        // Key handling needs no onServiceConnected, so no connect launch has to be popped.
        HomeCaptureService service = Robolectric.buildService(HomeCaptureService.class).create().get();
        for (int key : new int[]{KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_ALL_APPS}) {
            // The key-down event is consumed but launches nothing; the launch comes on key-up.
            assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertNull(next());
            assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertRedirected();
        }
        // Other keys are passed on to the system.
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertNull(next());
    }

    @Test
    public void onlyRapidLaunchLoopLocksTheServiceOut() {
        HomeCaptureService service = connect();
        // Four launches 2 s apart don't count as a loop.
        for (int press = 0; press < 4; press++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
            assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
            assertRedirected();
        }

        // After a 3 s gap, three launches at the same clock time still pass, and the fourth is
        // refused.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        for (int launch = 0; launch < 3; launch++) {
            window(service, STOCK);
            assertRedirected();
        }
        window(service, STOCK);
        assertNull(next());

        // Once locked out, the home key is still consumed, and neither it nor the window launches
        // anything.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        window(service, STOCK);
        assertNull(next());
    }
}
