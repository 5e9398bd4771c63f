/*
 * Answers the web front end's AppManager calls by handing them to one AppScanner and resolving
 * each call with what it returns. Capacitor calls load once, before any plugin method, and load
 * builds the scanner. Every method therefore depends on load having run. The methods share only
 * that scanner, and each one resolves or rejects its call exactly once.
 */
package com.sytebex.plugins.appmanager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONException;

/**
 * The "AppManager" Capacitor plugin: hands the web front end's calls to AppScanner.
 */
@CapacitorPlugin(name = "AppManager")
public class AppManagerPlugin extends Plugin {

    private AppScanner appScanner;

    @Override
    public void load() {
        // The scanner gets both the context and the activity, and is reused by every later call.
        appScanner = new AppScanner(getContext(), getActivity());
    }

    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        JSObject result = new JSObject();
        // The front end reads the list under "apps".
        result.put("apps", appScanner.getInstalledApps());
        call.resolve(result);
    }

    @PluginMethod
    public void getAppIcons(PluginCall call) {
        JSArray packageArray = call.getArray("packageList");
        // A missing packageList gives null here, and the call is rejected before the scanner runs.
        if (packageArray == null) {
            call.reject("packageList is required: an array of package names.");
            return;
        }
        List<String> packageList;
        try {
            // toList throws JSONException on an element it cannot read.
            packageList = packageArray.toList();
        } catch (JSONException e) {
            call.reject("packageList must be an array of package names.", e);
            return;
        }
        JSObject result = new JSObject();
        // Both flags default to false, so a bare call gets WEBP icons and no TV banners.
        result.put("apps", appScanner.getAppIcons(packageList,
            call.getBoolean("isPng", false), call.getBoolean("fetchTvBanner", false)));
        call.resolve(result);
    }

    @PluginMethod
    public void findAppFiles(PluginCall call) {
        JSObject result = new JSObject();
        result.put("files", appScanner.findAppFiles());
        call.resolve(result);
    }
}
