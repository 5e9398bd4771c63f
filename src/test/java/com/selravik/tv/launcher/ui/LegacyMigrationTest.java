/*
 * Tests the copy of the old launcher's database into the new key-value database when the main
 * screen opens. Each test builds the old tables, opens AndroidViewActivity and waits on the
 * migration thread's log line. It then reads the results back from the kvs table read-only. The
 * tests cover a copy that happens only once, the older schema without order_index, and the cases
 * where no new database is created.
 */
package com.selravik.tv.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The old launcher's data, migrated when the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {

    private Context context;
    /**
     * How many times the main screen has been opened in this test. Logs aren't cleared between
     * openings, so the wait counts finished lines against this.
     */
    private int runs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        // A current provider for the shadow WebView, as in the other tests that open the main
        // screen.
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    /** Opens the main screen, then waits, boundedly, until the migration thread reports its end. */
    private void openMainScreen() throws InterruptedException {
        Robolectric.buildActivity(AndroidViewActivity.class).setup();
        runs++;
        long deadline = System.currentTimeMillis() + 10_000;
        while (ShadowLog.getLogsForTag("LegacyMigrationManager").stream()
                .filter(log -> log.msg.contains("MIGRATION THREAD FINISHED")).count() < runs) {
            if (System.currentTimeMillis() > deadline) {
                fail("the migration did not finish");
            }
            Thread.sleep(10);
        }
    }

    private SQLiteDatabase oldDatabase(boolean withOrderIndex) {
        // Category 4 has a NULL name, and its one app row has an empty package name.
        SQLiteDatabase db = context.openOrCreateDatabase("universalTvLauncher.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE categoryApps (category_id INTEGER, package_name TEXT"
                + (withOrderIndex ? ", order_index INTEGER)" : ")"));
        db.execSQL("INSERT INTO categories VALUES (3, 'Games'), (4, NULL)");
        db.execSQL("INSERT INTO categoryApps VALUES (3, 'org.example.game'" + (withOrderIndex ? ", 2)" : ")"));
        db.execSQL("INSERT INTO categoryApps VALUES (4, ''" + (withOrderIndex ? ", 5)" : ")"));
        return db;
    }

    private String kvs(String key) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("essentials_storage.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT item_value FROM kvs WHERE item_key = ?", new String[]{key})) {
            assertTrue(key, cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private int newDatabaseVersion() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("essentials_storage.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY)) {
            return db.getVersion();
        }
    }

    @Test
    public void copiesCategoriesAndAppsOnceIntoTheKeyValueTable() throws Exception {
        SQLiteDatabase old = oldDatabase(true);
        openMainScreen();

        // Ids become strings and a NULL name becomes "Unknown".
        assertEquals("[{\"id\":\"3\",\"title\":\"Games\"},{\"id\":\"4\",\"title\":\"Unknown\"}]", kvs("backup_categories"));
        JSONArray apps = new JSONArray(kvs("backup_apps"));
        // The row with an empty package name is left out.
        assertEquals(1, apps.length());
        assertEquals("org.example.game", apps.getJSONObject(0).getString("appCode"));
        assertEquals("3", apps.getJSONObject(0).getString("appCategoryId"));
        assertEquals(2, apps.getJSONObject(0).getInt("sortOrder"));
        // The migration leaves the new database at version 5.
        assertEquals(5, newDatabaseVersion());

        String migratedApps = kvs("backup_apps");
        // The old data changes after the first copy; a second opening must not copy again.
        old.execSQL("UPDATE categoryApps SET order_index = 9");
        old.execSQL("UPDATE categories SET name = 'Renamed'");
        old.close();
        openMainScreen();
        assertEquals(migratedApps, kvs("backup_apps"));
        // Categories still hold the first copy's names.
        assertTrue(kvs("backup_categories").contains("Games"));
    }

    @Test
    public void oldSchemaWithoutOrderIndexGivesSortOrderZero() throws Exception {
        oldDatabase(false).close();
        openMainScreen();
        // Without an order_index column, sortOrder is 0.
        assertEquals(0, new JSONArray(kvs("backup_apps")).getJSONObject(0).getInt("sortOrder"));
    }

    @Test
    public void noOldDatabaseOrAnEmptyOneCreatesNoNewDatabase() throws Exception {
        File newDb = context.getDatabasePath("essentials_storage.db");
        openMainScreen();
        // With no old database, no new database file is created.
        assertFalse(newDb.exists());

        File oldDb = context.getDatabasePath("universalTvLauncher.db");
        oldDb.getParentFile().mkdirs();
        // An empty old file, zero bytes long, also creates no new database.
        assertTrue(oldDb.createNewFile());
        openMainScreen();
        assertFalse(newDb.exists());
    }
}
