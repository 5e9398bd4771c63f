/*
 * Builds JSON descriptions of installed apps, renders app icons to base64 data URIs, and lists
 * APK-style archive files on external storage. getInstalledApps walks every package the
 * PackageManager reports and keeps the ones that can be launched or act as a home screen.
 * getAppIcons takes package names and renders each icon, plus a TV banner if asked, on a thread
 * pool. findAppFiles picks a recursive filesystem walk or a MediaStore query based on the Android
 * version and all-files access, then sorts newest first and caps the result. The methods share
 * only the context and activity given at construction and need no call order.
 */
package com.sytebex.plugins.appmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppScanner {

    private static final String TAG = "CustomLog.AppScanner";
    /**
     * Used only for the ContentResolver in the MediaStore branch of findAppFiles; package queries
     * go through the activity instead.
     */
    private final Context context;
    private final Activity activity;

    /**
     * Fails fast on a null context or activity, so the methods below never have to null-check
     * either field.
     */
    public AppScanner(Context context, Activity activity) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        this.context = context;
        this.activity = activity;
    }

    /**
     * Returns one object per package that has a launch intent, a leanback launcher activity, or a
     * home activity. A package that throws while its object is built is logged and skipped, so the
     * array can hold fewer entries than the launchable packages.
     */
    public JSONArray getInstalledApps() {
        PluginLogger.d(TAG + ".getInstalledApps", "Fetching installed apps...");
        final long startTime = System.currentTimeMillis();
        JSONArray appList = new JSONArray();
        final PackageManager pm = activity.getPackageManager();
        final List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);

        PluginLogger.d(TAG + ".getInstalledApps", "Total packages found: " + packageInfoList.size());

        // Settings packages are left out of this list, so a settings app that answers
        // CATEGORY_HOME is not flagged as a home launcher. It is still listed if it has a launch
        // intent of its own.
        final List<String> homePackages = new ArrayList<>();
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        for (ResolveInfo ri : pm.queryIntentActivities(homeIntent, 0)) {
            if (ri.activityInfo != null) {
                final String packageName = ri.activityInfo.packageName;
                if (!"com.android.settings".equals(packageName) && !"com.android.tv.settings".equals(packageName)) {
                    homePackages.add(packageName);
                }
            }
        }

        for (PackageInfo packageInfo : packageInfoList) {
            try {
                final boolean isHomeLauncher = homePackages.contains(packageInfo.packageName);
                // If there is no standard launch intent, a second query limited to this package
                // looks for a CATEGORY_LEANBACK_LAUNCHER activity, so TV-only apps are still
                // counted as launchable.
                boolean hasLauncher = pm.getLaunchIntentForPackage(packageInfo.packageName) != null;

                if (!hasLauncher) {
                    final Intent leanbackIntent = new Intent(Intent.ACTION_MAIN);
                    leanbackIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                    leanbackIntent.setPackage(packageInfo.packageName);
                    final List<ResolveInfo> leanbackActivities = pm.queryIntentActivities(leanbackIntent, 0);
                    if (leanbackActivities != null && !leanbackActivities.isEmpty()) {
                        hasLauncher = true;
                    }
                }

                if (hasLauncher || isHomeLauncher) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;

                    // On API 28+ versionCode is the long code, which includes the major part;
                    // older devices fall back to the int field. hasTvBanner is true whenever the
                    // banner resource id is non-zero.
                    JSONObject appInfoObject = new JSONObject()
                        .put("appTitle", pm.getApplicationLabel(appInfo).toString())
                        .put("appCode", packageInfo.packageName)
                        .put("versionName", packageInfo.versionName)
                        .put("versionCode", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                            packageInfo.getLongVersionCode() : packageInfo.versionCode)
                        .put("firstInstallTime", packageInfo.firstInstallTime)
                        .put("lastUpdateTime", packageInfo.lastUpdateTime)
                        .put("isEnabled", appInfo.enabled)
                        .put("dataDir", appInfo.dataDir)
                        .put("sourceDir", appInfo.sourceDir)
                        .put("targetSdkVersion", appInfo.targetSdkVersion)
                        .put("hasTvBanner", appInfo.banner != 0);

                    // ApplicationInfo.minSdkVersion exists only from API 24, so on older devices
                    // the key is absent rather than zero.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        appInfoObject.put("minSdkVersion", appInfo.minSdkVersion);
                    }

                    String installerPackage = pm.getInstallerPackageName(packageInfo.packageName);
                    // Replacing a null installer with "unknown" keeps the key present with a
                    // string value for every app.
                    if (installerPackage == null) installerPackage = "unknown";
                    appInfoObject.put("installer", installerPackage);
                    appInfoObject.put("isSystemApp", (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    appInfoObject.put("isHomeLauncher", isHomeLauncher);
                    // Measures only the base APK at sourceDir. File.length returns 0 when that
                    // file cannot be read, so a zero here does not mean the app is empty.
                    appInfoObject.put("apkSize", new File(appInfo.sourceDir).length());

                    appList.put(appInfoObject);
                }
            } catch (Exception e) {
                PluginLogger.e(TAG + ".getInstalledApps", "An error occurred while processing the application '" + packageInfo.packageName + "'. This app will be skipped.", e);
            }
        }

        final long endTime = System.currentTimeMillis();
        PluginLogger.d(TAG + ".getInstalledApps", "Finished. Total apps: " + appList.length() + ". Took " + (endTime - startTime) + " ms.");
        return appList;
    }

    /**
     * Entries appear in the order their tasks finish, not the order of packageList. Names that are
     * not installed are logged and left out. With isPng false, each image becomes
     * "data:image/webp;base64,..." from the same encoder call.
     */
    public JSONArray getAppIcons(List<String> packageList, boolean isPng, boolean fetchTvBanner) {
        PluginLogger.d(TAG + ".getAppIcons", "Fetching icons for " + packageList.size() + " apps...");
        JSONArray appList = new JSONArray();
        final PackageManager pm = activity.getPackageManager();

        // Worker tasks append at the same time, so the list is wrapped to make each add atomic.
        final List<JSONObject> synchronizedAppList = Collections.synchronizedList(new ArrayList<>());
        // One thread per available processor. On a 4-core device, at most four icons are decoded
        // and encoded at once.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (String packageName : packageList) {
            executor.submit(() -> {
                try {
                    final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    final ApplicationInfo appInfo = packageInfo.applicationInfo;

                    JSONObject appInfoObject = new JSONObject();

                    Bitmap iconBitmap = Utils.drawableToBitmap(pm.getApplicationIcon(appInfo));
                    boolean isSquarish = Utils.isIconSquarish(iconBitmap);
                    String base64Icon = Utils.bitmapToBase64(iconBitmap, isPng);

                    appInfoObject.put("appCode", packageName)
                        .put("versionName", packageInfo.versionName)
                        .put("versionCode", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                            packageInfo.getLongVersionCode() : packageInfo.versionCode)
                        .put("icon", "data:image/" + (isPng ? "png" : "webp") + ";base64," + base64Icon)
                        .put("isIconSquarish", isSquarish);

                    // A banner is loaded only when one was requested and the app declares a
                    // non-zero banner resource. A null drawable just leaves out the tvBanner key.
                    if (fetchTvBanner && appInfo.banner != 0) {
                        Drawable bannerDrawable = appInfo.loadBanner(pm);
                        if (bannerDrawable != null) {
                            Bitmap bannerBitmap = Utils.drawableToBitmap(bannerDrawable);
                            String base64Banner = Utils.bitmapToBase64(bannerBitmap, isPng);
                            appInfoObject.put("tvBanner", "data:image/" + (isPng ? "png" : "webp") + ";base64," + base64Banner);
                        }
                    }
                    synchronizedAppList.add(appInfoObject);
                } catch (PackageManager.NameNotFoundException e) {
                    PluginLogger.w(TAG + ".getAppIcons", "App not found, cannot get icon for: " + packageName);
                } catch (Exception e) {
                    PluginLogger.e(TAG + ".getAppIcons", "An error occurred while getting icon for '" + packageName + "'.", e);
                }
            });
        }

        // shutdown lets queued tasks run but accepts no new ones. After 30 seconds, or if this
        // thread is interrupted, shutdownNow interrupts whatever is still running, and the result
        // holds only the apps finished by then.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }

        // Iterating a synchronizedList needs its own lock. Tasks cut off by shutdownNow may still
        // be adding, so without the lock the loop could throw ConcurrentModificationException.
        synchronized (synchronizedAppList) {
            for (JSONObject appInfo : synchronizedAppList) {
                appList.put(appInfo);
            }
        }

        PluginLogger.d(TAG + ".getAppIcons", "Finished fetching icons.");
        return appList;
    }

    /**
     * Returns at most MAX_FILES_TO_RETURN file objects with name, uri, size and modifiedAt in
     * milliseconds, newest first. The uri is a file: uri from the filesystem walk or a content:
     * uri from the MediaStore query.
     */
    public JSArray findAppFiles() {
        final JSArray resultList = new JSArray();
        final List<JSObject> foundFiles = new ArrayList<>();
        final int MAX_FILES_TO_RETURN = 200;

        // On Android 11+ with all-files access, the whole external storage tree is walked
        // directly. Without that access, only files MediaStore has indexed can be found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                PluginLogger.d(TAG + ".findAppFiles", "Using manual file scan on Android 11+ due to MANAGE_EXTERNAL_STORAGE permission.");
                final File rootDir = Environment.getExternalStorageDirectory();
                if (rootDir != null) {
                    searchForApkFilesRecursively(rootDir, foundFiles);
                }
            } else {
                PluginLogger.d(TAG + ".findAppFiles", "Using MediaStore query on Android 11+ as MANAGE_EXTERNAL_STORAGE is not granted.");
                final ContentResolver resolver = context.getContentResolver();
                final Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                final String[] projection = null;
                // A row matches if its MIME type is the package-archive type or its lowercased
                // display name ends in one of five archive suffixes. One ? is used per argument,
                // so selectionArgs must stay in this order: MIME type first, then the suffixes.
                final String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? OR "
                                         + "LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR "
                                         + "LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR "
                                         + "LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR "
                                         + "LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ? OR "
                                         + "LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ") LIKE ?";
                final String[] selectionArgs = new String[]{
                    "application/vnd.android.package-archive",
                    "%.apk",
                    "%.xapk",
                    "%.apks",
                    "%.apkm",
                    "%.gapk"
                };
                // The provider does the sorting by DATE_MODIFIED descending and the limiting to
                // 200 rows, so this branch never returns more than the cap even before the shared
                // sort.
                final Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Files.FileColumns.DATE_MODIFIED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, MAX_FILES_TO_RETURN);

                try (Cursor cursor = resolver.query(collection, projection, queryArgs, null)) {
                    if (cursor != null) {
                        // getColumnIndexOrThrow throws if the provider leaves out a column. The
                        // null projection requests all columns so these four are present.
                        final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                        final int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        final int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                        final int modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);

                        while (cursor.moveToNext()) {
                            // MediaStore's DATE_MODIFIED is in seconds. Multiplying by 1000 puts
                            // it in the same milliseconds unit as File.lastModified, so the shared
                            // sort below compares like with like. For example, 1700000000 becomes
                            // 1700000000000.
                            final long modifiedAtSeconds = cursor.getLong(modifiedColumn);
                            final JSObject fileInfo = new JSObject();
                            fileInfo.put("name", cursor.getString(nameColumn));
                            // Appending the row id to the external files collection gives a
                            // content uri that can be opened through the ContentResolver without a
                            // raw path.
                            fileInfo.put("uri", Uri.withAppendedPath(collection, cursor.getString(idColumn)).toString());
                            fileInfo.put("size", cursor.getLong(sizeColumn));
                            fileInfo.put("modifiedAt", modifiedAtSeconds * 1000L);
                            foundFiles.add(fileInfo);
                        }
                    }
                }
            }
        } else {
            PluginLogger.d(TAG + ".findAppFiles", "Using manual file scan for older Android.");
            final File rootDir = Environment.getExternalStorageDirectory();
            if (rootDir != null) {
                searchForApkFilesRecursively(rootDir, foundFiles);
            }
        }

        // En son değiştirilen dosyalar önce gelecek şekilde sırala
        foundFiles.sort((file1, file2) -> {
            // Entries without modifiedAt count as 0 and so sort last. The arguments are swapped in
            // Long.compare to get descending order.
            long modifiedAt1 = file1.optLong("modifiedAt", 0);
            long modifiedAt2 = file2.optLong("modifiedAt", 0);
            return Long.compare(modifiedAt2, modifiedAt1);
        });

        // The filesystem walk has no limit of its own, so the cap is enforced here after sorting,
        // keeping the 200 most recent.
        for (int i = 0; i < Math.min(foundFiles.size(), MAX_FILES_TO_RETURN); i++) {
            resultList.put(foundFiles.get(i));
        }

        return resultList;
    }

    /**
     * Depth-first walk that appends every matching file to the caller's list. listFiles returns
     * null for unreadable or non-directory paths, and that ends the branch quietly. Any directory
     * named exactly "Android", at any depth and case-sensitive, is skipped along with everything
     * under it.
     */
    private void searchForApkFilesRecursively(File directory, List<JSObject> fileListAccumulator) {
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().equals("Android")) {
                    searchForApkFilesRecursively(file, fileListAccumulator);
                }
            } else {
                // Lowercasing before the suffix test lets names such as "Game.APK" match,
                // mirroring the LOWER() in the MediaStore selection.
                final String lowerName = file.getName().toLowerCase();
                if (lowerName.endsWith(".apk") || lowerName.endsWith(".xapk") || lowerName.endsWith(".apks") || lowerName.endsWith(".apkm") || lowerName.endsWith(".gapk")) {
                    final JSObject fileInfo = new JSObject();
                    fileInfo.put("name", file.getName());
                    fileInfo.put("uri", Uri.fromFile(file).toString());
                    fileInfo.put("size", file.length());
                    fileInfo.put("modifiedAt", file.lastModified());
                    fileListAccumulator.add(fileInfo);
                }
            }
        }
    }
}
