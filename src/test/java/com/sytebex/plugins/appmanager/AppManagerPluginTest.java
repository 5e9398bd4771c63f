/*
 * Drives the AppManager plugin the way the web front end does. Each call posts a JSON message to
 * the main screen bridge's androidBridge interface and polls until the bridge evaluates JavaScript
 * that carries the same callback id. The answer is then parsed out of that script. Apps are
 * installed into the shadow package manager with icons, banners and launcher intent filters.
 * Shared storage is a temporary folder, and the all-files access app op decides whether
 * findAppFiles walks the disk or queries a media provider that the test registers.
 */
package com.sytebex.plugins.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.selravik.tv.launcher.ui.AndroidViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The AppManager plugin as the web front end reaches it: messages posted to the bridge of the
 * app's main screen, answers read back from what the bridge hands to the web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppManagerPluginTest {

    /**
     * Set as an app's banner and mapped to a drawable by addDrawableResolution; no other meaning
     * is used.
     */
    private static final int BANNER_ID = 0x7f990001;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Application application;
    private ShadowPackageManager packages;
    private WebView webView;
    /**
     * Each call gets a new id, so an answer can be matched to its call.
     */
    private int callbackId;

    @Before
    public void startMainScreen() {
        application = RuntimeEnvironment.getApplication();
        packages = shadowOf(application.getPackageManager());
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // A real main screen, so Capacitor has loaded the plugin and built its scanner.
        AndroidViewActivity activity = Robolectric.buildActivity(AndroidViewActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call to the bridge and waits, boundedly, for the result it sends to the web view. */
    private JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The bridge expects callbackId, pluginId, methodName and options; options is inserted as
        // raw JSON.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppManager\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // The bridge hands its answer to the web view on the main thread, and the plugin runs
            // elsewhere, so each pass idles the looper and sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last script evaluated is visible, so the loop checks it for this call's id.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer is the JSON argument of the evaluated call, between the first '(' and
                // the last ')'.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        fail("no answer to " + method);
        return null;
    }

    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static Map<String, JSONObject> byAppCode(JSONArray apps) throws Exception {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < apps.length(); i++) {
            // When two entries share an appCode, the later one wins.
            map.put(apps.getJSONObject(i).getString("appCode"), apps.getJSONObject(i));
        }
        return map;
    }

    /**
     * Every app gets version 2.1 / 21 and is enabled. With no categories it has no MAIN activity,
     * so it is not launchable.
     */
    private ApplicationInfo install(String packageName, String label, String... categories) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.setLongVersionCode(21);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        packages.installPackage(info);
        if (categories.length > 0) {
            ComponentName activity = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            for (String category : categories) {
                filter.addCategory(category);
            }
            packages.addIntentFilterForActivity(activity, filter);
        }
        return info.applicationInfo;
    }

    private static Drawable shape(boolean round, int color) {
        // 48x48: the oval leaves its corners transparent and the rectangle fills them.
        ShapeDrawable drawable = new ShapeDrawable(round ? new OvalShape() : new RectShape());
        drawable.setIntrinsicWidth(48);
        drawable.setIntrinsicHeight(48);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    private static byte[] dataUrl(String url, String type) {
        String prefix = "data:image/" + type + ";base64,";
        assertTrue(url, url.startsWith(prefix));
        return Base64.decode(url.substring(prefix.length()), Base64.DEFAULT);
    }

    @Test
    public void getInstalledAppsListsLaunchableTvAndHomeApps() throws Exception {
        // Marked as a system app.
        install("org.example.phone", "Phone App", Intent.CATEGORY_LAUNCHER).flags |= ApplicationInfo.FLAG_SYSTEM;
        install("org.example.tv", "TV App", Intent.CATEGORY_LEANBACK_LAUNCHER).banner = BANNER_ID;
        // HOME with DEFAULT makes an app a home launcher.
        install("org.example.home", "Home App", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        install("org.example.hidden", "Hidden");
        // A home app with this settings package is still left out of the list.
        install("com.android.tv.settings", "Settings", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);

        Map<String, JSONObject> apps = byAppCode(resolved("getInstalledApps", "{}").getJSONArray("apps"));

        JSONObject phone = apps.get("org.example.phone");
        assertEquals("Phone App", phone.getString("appTitle"));
        assertEquals("2.1", phone.getString("versionName"));
        assertEquals(21, phone.getLong("versionCode"));
        // With no installer recorded, the field is "unknown".
        assertEquals("unknown", phone.getString("installer"));
        assertTrue(phone.getBoolean("isSystemApp"));
        assertFalse(phone.getBoolean("isHomeLauncher"));
        assertFalse(phone.getBoolean("hasTvBanner"));

        JSONObject tv = apps.get("org.example.tv");
        assertFalse(tv.getBoolean("isSystemApp"));
        assertTrue(tv.getBoolean("hasTvBanner"));

        assertTrue(apps.get("org.example.home").getBoolean("isHomeLauncher"));
        // An app with no MAIN activity is not listed.
        assertFalse(apps.containsKey("org.example.hidden"));
        assertFalse(apps.containsKey("com.android.tv.settings"));
    }

    @Test
    public void getAppIconsGivesDataUrlsSquarishFlagAndBannerOnlyWhenAsked() throws Exception {
        install("org.example.square", "Square").banner = BANNER_ID;
        install("org.example.round", "Round");
        packages.setApplicationIcon("org.example.square", shape(false, Color.BLUE));
        packages.setApplicationIcon("org.example.round", shape(true, Color.RED));
        packages.addDrawableResolution("org.example.square", BANNER_ID, shape(false, Color.GREEN));
        // The missing package is dropped from the answer rather than failing the call, which is
        // why the size is 2.
        String list = "\"packageList\":[\"org.example.square\",\"org.example.round\",\"org.example.missing\"]";

        Map<String, JSONObject> png = byAppCode(resolved("getAppIcons",
                "{" + list + ",\"isPng\":true,\"fetchTvBanner\":true}").getJSONArray("apps"));
        assertEquals(2, png.size());
        JSONObject square = png.get("org.example.square");
        byte[] icon = dataUrl(square.getString("icon"), "png");
        // The first four bytes of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        assertTrue(square.getBoolean("isIconSquarish"));
        dataUrl(square.getString("tvBanner"), "png");
        assertFalse(png.get("org.example.round").getBoolean("isIconSquarish"));
        // No banner resource means no tvBanner key, even when banners are asked for.
        assertFalse(png.get("org.example.round").has("tvBanner"));

        // Without flags, icons come back as WEBP and banners are not fetched.
        Map<String, JSONObject> webp = byAppCode(resolved("getAppIcons", "{" + list + "}").getJSONArray("apps"));
        byte[] webpIcon = dataUrl(webp.get("org.example.square").getString("icon"), "webp");
        // In a WEBP file's RIFF header, bytes 8 to 11 spell WEBP.
        assertEquals("WEBP", new String(webpIcon, 8, 4, "US-ASCII"));
        assertFalse(webp.get("org.example.square").has("tvBanner"));
    }

    @Test
    public void getAppIconsWithoutPackageListIsRejected() throws Exception {
        JSONObject answer = call("getAppIcons", "{\"isPng\":true}");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("packageList"));
    }

    /**
     * The device's shared storage, with the test's folder as its root, and the all-files access
     * app op as the settings screen leaves it.
     */
    private void sharedStorage(int allFilesAccess) {
        // A shared storage volume rooted in the temporary folder.
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                application.getApplicationInfo().uid, application.getPackageName(), allFilesAccess);
    }

    private File file(String path, long modifiedAt) throws Exception {
        File file = new File(storage.getRoot(), path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(modifiedAt));
        return file;
    }

    private static List<String> names(JSONArray files) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            names.add(files.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void findAppFilesWalksSharedStorageWithAllFilesAccess() throws Exception {
        sharedStorage(AppOpsManager.MODE_ALLOWED);
        // The upper-case extension still matches, so the match ignores case.
        file("Download/old.APK", 1_000_000L);
        file("Download/bundle.xapk", 6_000_000L);
        File newest = file("deep/er/split.apks", 9_000_000L);
        file("mirror.apkm", 4_000_000L);
        file("game.gapk", 2_000_000L);
        file("notes.txt", 8_000_000L);
        // Only a trailing extension counts, so .apk.bak and .txt are skipped.
        file("old.apk.bak", 8_000_000L);
        // Android/obb and Android/data are skipped at any depth.
        file("Android/obb/hidden.apk", 9_500_000L);
        file("deep/Android/data/also-hidden.apk", 9_500_000L);

        JSONArray files = resolved("findAppFiles", "{}").getJSONArray("files");

        // Newest first by modified time: 9M, 6M, 4M, 2M, 1M.
        assertEquals(Arrays.asList("split.apks", "bundle.xapk", "mirror.apkm", "game.gapk", "old.APK"), names(files));
        JSONObject first = files.getJSONObject(0);
        // On-disk results carry file URIs and their lastModified in milliseconds.
        assertEquals(Uri.fromFile(newest).toString(), first.getString("uri"));
        assertEquals(9_000_000L, first.getLong("modifiedAt"));
    }

    /** The media provider of the device, answering with the rows it was given. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The rows are static so that the test can fill them before Robolectric creates the
         * provider; every query gets them whatever its arguments.
         */
        static final MatrixCursor ROWS = new MatrixCursor(new String[]{
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return ROWS;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void findAppFilesAsksMediaStoreWithoutAllFilesAccess() throws Exception {
        // Columns are id, name, size in bytes and modified time in seconds.
        MediaProvider.ROWS.addRow(new Object[]{7L, "older.apk", 1200L, 90L});
        MediaProvider.ROWS.addRow(new Object[]{12L, "newer.xapk", 3400L, 120L});
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // MODE_DEFAULT gives no all-files access, so the file on disk is never listed.
        sharedStorage(AppOpsManager.MODE_DEFAULT);
        file("Download/on-disk.apk", 1_000_000L);

        JSONArray files = resolved("findAppFiles", "{}").getJSONArray("files");

        // Sorted by modified time, so the row at 120 s comes before the one at 90 s.
        assertEquals(Arrays.asList("newer.xapk", "older.apk"), names(files));
        JSONObject older = files.getJSONObject(1);
        // The URI is the external files URI with the row's id 7 appended.
        assertEquals("content://media/external/file/7", older.getString("uri"));
        assertEquals(1200L, older.getLong("size"));
        // 90 s from the media provider becomes 90,000 ms.
        assertEquals(90_000L, older.getLong("modifiedAt"));
    }
}
