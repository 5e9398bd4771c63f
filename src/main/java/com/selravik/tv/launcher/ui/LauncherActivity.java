/*
 * This activity finds the device's WebView provider package and its major version before showing
 * any UI. If the version is below 91, it shows a dialog that cannot be dismissed, offering to open
 * the store page for that package; otherwise it forwards all incoming extras to
 * AndroidViewActivity and finishes. Choosing Cancel in the dialog continues to that target, while
 * choosing Update opens the store and finishes without starting it. An error while checking the
 * version or building the dialog also falls through to the target, so a failed check never blocks
 * the launch.
 */
package com.selravik.tv.launcher.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LauncherActivity extends AppCompatActivity {

    private static final String TAG = "CustomLog.LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verificar versión de WebView ANTES de lanzar la Activity principal
        checkWebViewVersionAndLaunch();
    }

    private void checkWebViewVersionAndLaunch() {
        try {
            PackageInfo packageInfo = null;

            // On API 26 and above the platform reports the active provider directly; below that,
            // or when it reports null, three fixed package names are probed in order and the first
            // one installed wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageInfo = WebView.getCurrentWebViewPackage();
            }

            if (packageInfo == null) {
                try {
                    packageInfo = getPackageManager().getPackageInfo("com.google.android.webview", 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    try {
                        packageInfo = getPackageManager().getPackageInfo("com.android.chrome", 0);
                    } catch (PackageManager.NameNotFoundException ignored2) {
                        try {
                            packageInfo = getPackageManager().getPackageInfo("com.android.webview", 0);
                        } catch (PackageManager.NameNotFoundException ignored3) {
                            Log.w(TAG, "checkWebViewVersionAndLaunch: COULD NOT IDENTIFY WEBVIEW PACKAGE.");
                        }
                    }
                }
            }

            if (packageInfo != null && packageInfo.versionName != null) {
                // The pattern keeps the leading digits when they are followed by a dot or by the
                // end of the string: "90.0.4430" gives 90 and "105" gives 105, while "v90.1" or
                // "90-beta" do not match, so the check is skipped and the target launches.
                Pattern pattern = Pattern.compile("^(\\d+)($|\\.)");
                Matcher matcher = pattern.matcher(packageInfo.versionName);
                if (matcher.find()) {
                    int majorVersion = Integer.parseInt(matcher.group(1));
                    Log.d(TAG, "checkWebViewVersionAndLaunch: DETECTED WEBVIEW VERSION: " + majorVersion);

                    // For example, version 90 shows the dialog and returns without launching,
                    // while 91 falls through to the target.
                    if (majorVersion < 91) {
                        CharSequence packageLabel = packageInfo.applicationInfo.loadLabel(getPackageManager());
                        showUpdateDialog(packageInfo.packageName, packageLabel.toString());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkWebViewVersionAndLaunch: ERROR CHECKING WEBVIEW VERSION", e);
        }

        // Si la versión es adecuada o no se pudo verificar, lanza la actividad destino
        launchTargetActivity();
    }

    /**
     * Copies every extra, including the trigger reason from HomeCaptureService, and then finishes,
     * so going back from the target does not return to this activity.
     */
    private void launchTargetActivity() {
        Intent originalIntent = getIntent();
        Intent targetIntent = new Intent(this, AndroidViewActivity.class);

        if (originalIntent != null && originalIntent.getExtras() != null) {
            targetIntent.putExtras(originalIntent.getExtras());
        }

        Log.d(TAG, "launchTargetActivity: STARTING ACTIVITY AndroidViewActivity");
        startActivity(targetIntent);
        finish();
    }

    private void showUpdateDialog(String packageName, String packageLabel) {
        // When called from the UI thread, as it is from onCreate, runOnUiThread runs the block
        // right away.
        runOnUiThread(() -> {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The prefix is "Google " when the package name contains "google" in any case, or
                // equals the named browser package; otherwise it is empty.
                String prefix = packageName.toLowerCase().contains("google") || packageName.equals("com.android.chrome") ? "Google " : "";
                String message = "To ensure this app runs smoothly, your device needs a quick update for a " + prefix + "system component called \"" + packageLabel + "\".\n\nWithout this update, the app may be slow or not work correctly.";

                builder.setMessage(message);
                // Back presses and outside taps do not close the dialog, so one of its two buttons
                // always decides whether the target starts.
                builder.setCancelable(false);
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                    launchTargetActivity();
                });
                builder.setPositiveButton("Update Now", (dialog, which) -> {
                    openAppOnGooglePlay(packageName);
                    // The update path finishes this activity without starting the target.
                    finish();
                });

                builder.create().show();
            } catch (Exception e) {
                Log.e(TAG, "showUpdateDialog: FAILED TO SHOW UPDATE DIALOG", e);
                launchTargetActivity();
            }
        });
    }

    /**
     * First tries the store app through a market URI pinned to the store's package; if no activity
     * handles that, it opens the web listing with whatever app can view the URL. A null or empty
     * package name only logs, and the caller still finishes.
     */
    private void openAppOnGooglePlay(String appCode) {
        if (appCode == null || appCode.isEmpty()) {
            Log.e(TAG, "openAppOnGooglePlay: AN APP CODE IS REQUIRED TO OPEN THE GOOGLE PLAY STORE, BUT NONE WAS PROVIDED.");
            return;
        }

        try {
            // Intento principal: Abrir directamente la app de Google Play Store
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appCode));
            // NEW_TASK starts the store in its own task, separate from this activity's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Nos aseguramos de que se abra con Google Play y no con otra tienda
            intent.setPackage("com.android.vending");
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // Plan de respaldo: Si Google Play Store falla, abrir en el navegador web
            Log.e(TAG, "openAppOnGooglePlay: GOOGLE PLAY STORE NOT FOUND. FALLING BACK TO WEB BROWSER.", e);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appCode));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                // Fallo total: Imposible abrir la tienda
                Log.e(TAG, "openAppOnGooglePlay: THE GOOGLE PLAY STORE COULD NOT BE OPENED, AND THE FALLBACK TO THE WEB BROWSER ALSO FAILED.", ex);
            }
        }
    }

}
