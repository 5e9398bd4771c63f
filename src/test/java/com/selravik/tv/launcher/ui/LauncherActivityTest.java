/*
 * Tests LauncherActivity's check of the device's WebView provider as the activity starts. With a
 * current or unparsable version, the activity forwards its extras to the main screen and finishes.
 * With an old version, it holds back behind a dialog that cannot be cancelled. One button goes on
 * to the main screen, and the other opens the provider's store page, falling back to the web when
 * no store app can take it.
 */
package com.selravik.tv.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The shadow's current WebView package is what the activity reads. Its label comes from
     * nonLocalizedLabel and its version from versionName.
     */
    private static void setWebView(String packageName, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    private static LauncherActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("essentials_trigger_reason", "homeAccessibilityTriggered");
        // setup runs create, start and resume, so the check and any dialog happen before this
        // returns.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** A dialog button's listener runs through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A forwarding run starts AndroidViewActivity with the same extra and finishes the launcher.
     */
    private static void assertStartsMainScreen(LauncherActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("homeAccessibilityTriggered", next.getStringExtra("essentials_trigger_reason"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentWebViewStartsMainScreenWithExtrasAndFinishes() {
        // Major version 120 passes the check, and no dialog is shown.
        setWebView("com.google.android.webview", "Android System WebView", "120.0.6099.230");
        LauncherActivity activity = launch();
        assertStartsMainScreen(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unparsableVersionGoesStraightOn() {
        // A version that won't parse as a number is not held back.
        setWebView("com.google.android.webview", "Android System WebView", "91b");
        assertStartsMainScreen(launch());
    }

    @Test
    public void oldWebViewShowsUncancellableDialogAndCancelGoesOn() {
        // Major version 90 is old enough to hold the launch back.
        setWebView("com.google.android.webview", "Android System WebView", "90.0.4430.91");
        LauncherActivity activity = launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Not cancellable, so Back cannot dismiss the dialog without a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        String message = shadowOf(dialog).getMessage().toString();
        // A label that contains "Google" gets the word Google in front of "system component".
        assertTrue(message, message.contains("a Google system component called \"Android System WebView\""));

        // The negative button goes on to the main screen anyway.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertStartsMainScreen(activity);
    }

    @Test
    public void oldWebViewWithoutGoogleInItsNameGetsNoPrefix() {
        setWebView("com.android.webview", "WebView Shell", "85.0.1");
        launch();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("a system component called \"WebView Shell\""));
    }

    @Test
    public void updateNowOpensPlayStoreAndFinishes() {
        setWebView("com.google.android.webview", "Android System WebView", "90.0.4430.91");
        LauncherActivity activity = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a market URI for the provider package, pinned to the store app's
        // package.
        assertEquals(Uri.parse("market://details?id=com.google.android.webview"), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        // After an update request the main screen is not started; the launcher just finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateNowFallsBackToBrowserWhenNoStoreAppCanOpenIt() {
        Application application = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves, so the store intent fails here.
        shadowOf(application).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // A browser that handles https VIEW intents, so the fallback resolves.
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, filter);

        setWebView("com.google.android.webview", "Android System WebView", "90.0.4430.91");
        LauncherActivity activity = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"), web.getData());
        // The fallback has no package, so any browser can open it.
        assertNull(web.getPackage());
        assertTrue(activity.isFinishing());
    }
}
