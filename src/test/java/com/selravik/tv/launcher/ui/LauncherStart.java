/*
 * Runs the app's start once on Robolectric and prints each step instead of asserting. A launch
 * intent from a TV home screen goes to LauncherActivity with a WebView provider that is new
 * enough. The intent it starts is then used to open AndroidViewActivity, and the URL the bridge's
 * web view loaded is printed.
 */
package com.selravik.tv.launcher.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start, as the README gives it: Robolectric stands in for the Android device. The
 * launcher entry runs with a WebView provider of version 120, and the screen that it starts is
 * opened in turn. Not named *Test, so surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Version 120 lets LauncherActivity forward straight away, with no dialog.
        ShadowWebView.setCurrentWebViewPackage(webView);

        // The leanback category is the one a TV home screen uses to start an app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("LauncherActivity started " + next.getComponent().getClassName()
                + (launcher.isFinishing() ? " and finished" : ""));

        // The intent LauncherActivity started is reused, so the main screen gets the same extras.
        AndroidViewActivity main = Robolectric.buildActivity(AndroidViewActivity.class, next).setup().get();
        // Idling lets the bridge finish loading before its URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Opened " + main.getClass().getName() + ", Capacitor bridge loaded "
                + main.getBridge().getWebView().getUrl());
    }
}
