/*
 * This accessibility service sends the user back to LauncherActivity whenever a listed stock
 * launcher window comes to the front or a home or all-apps key is released, and it consumes those
 * keys. The stock launcher package set comes from a JSON array in shared preferences, falls back
 * to a built-in set, and is reloaded when that preference changes. A string flag,
 * "allowSystemLauncher", lets stock launcher windows through while it is "true"; it is reset to
 * "false" when this app or a non-stock app comes to the front. launchApp guards itself against
 * rapid repeat calls and stops for the life of the service instance once that guard trips.
 */
package com.selravik.tv.launcher.ui;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeCaptureService extends AccessibilityService {

    private static final String TAG = "CustomLog.HomeCaptureService";
    /**
     * Values under these keys are stored as strings, so flags are compared to the text "true"
     * rather than read as booleans.
     */
    private static final String PREF_FILE = "CapacitorStorage";
    private static final String PREF_KEY_ALLOW_SYSTEM = "allowSystemLauncher";
    private static final String PREF_KEY_STOCK_LAUNCHERS = "stockLaunchers";

    /**
     * The fallback set is used when no list is saved, when the saved JSON fails to parse, or when
     * it parses to an empty array.
     */
    private static final Set<String> DEFAULT_STOCK_LAUNCHERS = new HashSet<>(Arrays.asList(
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.tungsten.setupwraith",
            "com.airtel.tv",
            "com.droidlogic.mboxlauncher",
            "com.spocky.projengmenu",
            "com.amx.launcher",
            "com.cvte.tv.launcher.space",
            "com.zeasn.launcher",
            "com.cvte.tv.launcher.mars",
            "com.dotscreen.megacable.portal",
            "com.tivo.hydra.app",
            "com.nes.hometv",
            "com.shzhtxcz.txbox.launcher"
    ));

    /**
     * More than 3 launches inside one 3000 ms window trip a lockout that lasts as long as this
     * service instance.
     */
    private static final int MAX_LOOP_ATTEMPTS = 3;
    private static final long LOOP_DETECTION_WINDOW_MS = 3000;

    /**
     * Starting at 0 makes the first call's elapsed time huge, so that call always opens a new
     * window.
     */
    private long mLastLaunchTime = 0;
    private int mLaunchAttempts = 0;
    private boolean mPermanentLockout = false;

    /**
     * The set is cleared and refilled in place on every reload, so all readers see the same
     * instance.
     */
    private final Set<String> mStockLaunchers = new HashSet<>();
    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners weakly,
     * and a lambda held only locally could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            Log.i(TAG, "onServiceConnected: CONFIGURING ACCESSIBILITY SERVICE...");

            // Limiting events to window state changes means onAccessibilityEvent sees only those;
            // FLAG_REQUEST_FILTER_KEY_EVENTS is what routes key presses to onKeyEvent.
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();

            // Solo eventos de cambio de ventana (NO clics)
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

            // Feedback genérico
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

            // Filtrar teclas físicas e incluir vistas no importantes
            info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS |
                    AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

            setServiceInfo(info);

            // Inicializa la lista de stock launchers
            setupStockLaunchersList();

            Log.i(TAG, "onServiceConnected: SERVICE CONFIGURED SUCCESSFULLY.");

            // Intenta recuperar el estado visual solicitando un lanzamiento
            Log.i(TAG, "onServiceConnected: SERVICE CONNECTED. ATTEMPTING TO LAUNCH APP TO RESTORE UI.");
            // This call counts toward the loop guard like any other, and its reason does not set
            // the home-triggered preference.
            launchApp("serviceConnected");

        } catch (Exception e) {
            Log.e(TAG, "onServiceConnected: ERROR CONFIGURING SERVICE.", e);
        }
    }

    /**
     * The listener is registered before the first load, so a change made in between is still
     * picked up; if anything throws, the set falls back to the defaults.
     */
    private void setupStockLaunchersList() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            mPrefListener = (sharedPreferences, key) -> {
                if (PREF_KEY_STOCK_LAUNCHERS.equals(key)) {
                    updateStockLaunchersFromPrefs(sharedPreferences);
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(mPrefListener);
            updateStockLaunchersFromPrefs(prefs);
        } catch (Exception e) {
            Log.e(TAG, "setupStockLaunchersList: ERROR SETTING UP PREFS LISTENER.", e);
            mStockLaunchers.clear();
            mStockLaunchers.addAll(DEFAULT_STOCK_LAUNCHERS);
        }
    }

    private void updateStockLaunchersFromPrefs(SharedPreferences prefs) {
        // Expects a JSON array of strings; for example, ["a.b","c.d"] yields 2 entries. If parsing
        // fails partway through, the entries already added stay and the defaults are added to
        // them.
        String jsonList = prefs.getString(PREF_KEY_STOCK_LAUNCHERS, null);
        mStockLaunchers.clear();

        if (jsonList != null && !jsonList.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    mStockLaunchers.add(jsonArray.getString(i));
                }
                Log.i(TAG, "LOADED " + mStockLaunchers.size() + " STOCK LAUNCHERS FROM SHARED PREFERENCES.");
            } catch (JSONException e) {
                Log.e(TAG, "FAILED TO PARSE STOCK LAUNCHERS JSON PREF: " + jsonList, e);
                Log.i(TAG, "USING DEFAULT HARDCODED STOCK LAUNCHERS LIST.");
                mStockLaunchers.addAll(DEFAULT_STOCK_LAUNCHERS);
            }
            // Una lista guardada vacía vuelve a la lista por defecto
            if (mStockLaunchers.isEmpty()) {
                Log.i(TAG, "USING DEFAULT HARDCODED STOCK LAUNCHERS LIST.");
                mStockLaunchers.addAll(DEFAULT_STOCK_LAUNCHERS);
            }
        } else {
            Log.i(TAG, "USING DEFAULT HARDCODED STOCK LAUNCHERS LIST.");
            mStockLaunchers.addAll(DEFAULT_STOCK_LAUNCHERS);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Events with no package name cannot be matched against the list and are dropped.
            if (event.getPackageName() == null) return;
            String packageName = event.getPackageName().toString();

            SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

            // With this app in front, clearing the flag means the next stock launcher window is
            // redirected again.
            if (packageName.equals(getPackageName())) {
                // La app vuelve al primer plano: re-armar la protección
                if ("true".equals(prefs.getString(PREF_KEY_ALLOW_SYSTEM, "false"))) {
                    Log.i(TAG, "onAccessibilityEvent: USER RETURNED TO APP. RE-ARMING HOME CAPTURE PROTECTION.");
                    prefs.edit().putString(PREF_KEY_ALLOW_SYSTEM, "false").apply();
                }
                return;
            }

            // These are substring matches, so any package containing one of the fragments, such as
            // "x.settings", is ignored completely: it neither resets the flag nor triggers a
            // redirect.
            if (packageName.contains("com.android.systemui") || packageName.contains(".settings") || packageName.contains("permission") || packageName.contains("packageinstaller")) {
                return;
            }

            // Membership uses the exact package name; a package that merely contains a listed name
            // does not match.
            boolean isStockLauncher = mStockLaunchers.contains(packageName);

            // Si es cualquier app de tercero (no launcher), resetear permiso
            if ("true".equals(prefs.getString(PREF_KEY_ALLOW_SYSTEM, "false")) && !isStockLauncher) {
                Log.i(TAG, "onAccessibilityEvent: USER ENTERED 3RD PARTY APP (" + packageName + "). REVOKING ALLOW FLAG.");
                prefs.edit().putString(PREF_KEY_ALLOW_SYSTEM, "false").apply();
            }

            // ¿Es un stock launcher?
            if (isStockLauncher) {
                // Verificar si el launcher del sistema está permitido
                String allowFlag = prefs.getString(PREF_KEY_ALLOW_SYSTEM, "false");
                if ("true".equals(allowFlag)) {
                    Log.i(TAG, "onAccessibilityEvent: SYSTEM LAUNCHER DETECTED BUT MARKED AS ALLOWED. SKIPPING REDIRECT.");
                    return;
                }

                // Redirigir al launcher propio
                Log.w(TAG, "onAccessibilityEvent: USER RETURNED TO SYSTEM LAUNCHER (" + packageName + "). REDIRECTING TO CUSTOM LAUNCHER...");
                launchApp("homeAccessibilityTriggered");
            }
        }
    }

    @Override
    public void onInterrupt() {
        Log.w(TAG, "onInterrupt: SERVICE INTERRUPTED.");
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (event == null) return false;

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Detecta HOME, KEYCODE_MOVE_HOME y KEYCODE_ALL_APPS
        if (keyCode == KeyEvent.KEYCODE_HOME ||
                keyCode == KeyEvent.KEYCODE_MOVE_HOME ||
                keyCode == KeyEvent.KEYCODE_ALL_APPS) {
            // Both the down and the up event are consumed, but the launch fires only on key up, so
            // one press gives one launch.
            if (action == KeyEvent.ACTION_UP) {
                Log.i(TAG, "onKeyEvent: HOME OR ALL_APPS KEY DETECTED. LAUNCHING APP.");
                launchApp("homeAccessibilityTriggered");
            }
            return true; // Consumir este evento para que el sistema no lo procese
        }

        // Every other key goes to the default handling unchanged.
        return super.onKeyEvent(event);
    }

    /**
     * Starts LauncherActivity with the reason as an extra, unless the loop guard blocks it; all
     * exceptions are caught and logged.
     */
    private void launchApp(String reason) {
        try {
            long now = System.currentTimeMillis();

            // Seguro Anti-Bucle de PROCESOS (Protección contra crasheos rápidos del sistema)
            if (mPermanentLockout) {
                Log.e(TAG, "launchApp: SERVICE DISABLED DUE TO CRASH LOOP DETECTION. RESTART DEVICE TO RESET.");
                return;
            }

            // The window starts at its first call, so only more than MAX_LOOP_ATTEMPTS calls
            // within LOOP_DETECTION_WINDOW_MS of it lock out.
            if (now - mLastLaunchTime < LOOP_DETECTION_WINDOW_MS) {
                mLaunchAttempts++;
            } else {
                mLaunchAttempts = 1;
                mLastLaunchTime = now;
            }

            // Trace: calls at 0, 1000 and 2000 ms give counts 1, 2 and 3 and all launch; a fourth
            // call at 2500 ms makes the count 4, which is more than 3, so the lockout is set and
            // that call returns. A call at 3500 ms would open a new window, but the lockout check
            // above already stops it.
            if (mLaunchAttempts > MAX_LOOP_ATTEMPTS) {
                mPermanentLockout = true;
                Log.e(TAG, "launchApp: CRASH LOOP DETECTED! (ATTEMPTED TO LAUNCH " + mLaunchAttempts + " TIMES RAPIDLY). DISABLING SERVICE UNTIL RESTART.");
                return;
            }

            // Verificación de estado foreground para lanzamiento instantáneo
            if (isAppInForeground()) {
                Log.i(TAG, "launchApp: APP UI IS FOREGROUND. SENDING INTENT IMMEDIATELY.");
                Intent intent = new Intent(this, LauncherActivity.class);
                // NEW_TASK is needed because a service is not an activity; SINGLE_TOP together
                // with CLEAR_TOP reuses an existing instance and removes activities above it
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // LauncherActivity copies all of its extras to the activity it starts, so this
                // reason is passed on.
                intent.putExtra("essentials_trigger_reason", reason);
                startActivity(intent);
            } else {
                Log.i(TAG, "launchApp: APP NOT FOREGROUND. SAVING PREF FLAG AND LAUNCHING.");
                SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
                if ("homeAccessibilityTriggered".equals(reason)) {
                    // apply writes to disk in the background, but the value is visible at once to
                    // readers of this preference file in the same process.
                    prefs.edit().putString("isHomeTriggeredBeforeLaunch", "true").apply();
                }

                Intent intent = new Intent(this, LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("essentials_trigger_reason", reason);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "launchApp: FAILED TO LAUNCH APP.", e);
        }
    }

    /**
     * Returns true only when a process whose name exactly equals the package name has foreground
     * importance, so a process with a suffixed name does not count; a null list or any exception
     * gives false, which sends launchApp down the background branch.
     */
    private boolean isAppInForeground() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return false;

            String myPackage = getPackageName();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(myPackage)
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "FAILED TO CHECK FOREGROUND STATUS: " + e.getMessage());
        }
        return false;
    }
}
