/*
 * Copies launcher categories and their app assignments from an older SQLite database into a
 * key-value table in a newer one, each stored as a single JSON array string. migrateIfNeeded
 * starts a background thread guarded by a process-wide flag. performMigration opens the new
 * database and skips the work if the apps key is already present. Otherwise it reads the old file
 * read-only through getCategoriesAsJson and getAppsAsJson and writes both strings with
 * insertIntoKvs inside one transaction. Lock errors are retried up to three times, 500 ms apart;
 * every other outcome ends the loop, and nothing is reported back to the caller.
 */
package com.selravik.tv.launcher.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegacyMigrationManager {

    private static final String TAG = "LegacyMigrationManager";
    private static final String OLD_DB_NAME = "universalTvLauncher.db";
    private static final String NEW_DB_NAME = "essentials_storage.db";
    private static final String TABLE_KVS = "kvs";
    private static final String COL_KEY = "item_key";
    private static final String COL_VALUE = "item_value";
    /**
     * Key of the JSON array of categories, each holding a string id and a title.
     */
    private static final String KEY_BACKUP_CATEGORIES = "backup_categories";
    /**
     * Key of the JSON array of app rows; performMigration also treats its presence as the sign
     * that migration is done.
     */
    private static final String KEY_BACKUP_APPS = "backup_apps";
    /**
     * Applied only when the new database reports a lower version; a higher version is left
     * unchanged.
     */
    private static final int TARGET_DB_VERSION = 5;
    private static final String OLD_TABLE_CATEGORIES = "categories";
    private static final String OLD_TABLE_CATEGORY_APPS = "categoryApps";
    /**
     * Shared by every caller in the process, so at most one migration thread does work at a time.
     */
    private static final AtomicBoolean isMigrationRunning = new AtomicBoolean(false);

    public static void migrateIfNeeded(final Context context) {
        Log.i(TAG, "migrateIfNeeded: >>> MIGRATION CHECK REQUESTED <<<");
        if (context == null) {
            Log.e(TAG, "migrateIfNeeded: CONTEXT IS NULL. ABORTING MIGRATION.");
            return;
        }
        // Only a cheap early exit: two calls can both pass this check before either thread starts.
        // The compareAndSet inside the thread is the real guard.
        if (isMigrationRunning.get()) {
            Log.w(TAG, "migrateIfNeeded: MIGRATION IS ALREADY RUNNING. SKIPPING NEW REQUEST.");
            return;
        }
        // The thread keeps only the application context, not the caller's context.
        final Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            // A thread that loses the race returns before the try block, so it never clears a flag
            // another thread owns.
            if (!isMigrationRunning.compareAndSet(false, true)) {
                return;
            }
            try {
                performMigration(applicationContext);
            } catch (Throwable th) {
                Log.e(TAG, "migrateIfNeeded: CRITICAL ERROR DURING MIGRATION EXECUTION.", th);
            } finally {
                // Cleared in finally so that a thrown error does not block later migration
                // requests.
                isMigrationRunning.set(false);
                Log.i(TAG, "migrateIfNeeded: >>> MIGRATION THREAD FINISHED <<<");
            }
        }).start();
    }

    private static void performMigration(Context context) {
        File oldDbFile = context.getDatabasePath(OLD_DB_NAME);
        File newDbFile = context.getDatabasePath(NEW_DB_NAME);
        Log.d(TAG, "performMigration: CHECKING OLD DB AT: " + oldDbFile.getAbsolutePath());
        if (!oldDbFile.exists()) {
            Log.i(TAG, "performMigration: OLD DATABASE NOT FOUND. SKIPPING MIGRATION.");
            return;
        }
        // A zero-length file is not opened as a database.
        if (oldDbFile.length() == 0) {
            Log.w(TAG, "performMigration: OLD DATABASE FILE EXISTS BUT IS EMPTY (0 BYTES). SKIPPING.");
            return;
        }
        // Counts lock failures only; the other handlers end the loop by setting success instead.
        int attempt = 0;
        boolean success = false;
        SQLiteDatabase newDb = null;
        // Only a locked database leads to another attempt.
        while (attempt < 3 && !success) {
            try {
                newDb = SQLiteDatabase.openOrCreateDatabase(newDbFile, null);
                // The table is created before the key check, so the query also works on a freshly
                // created file.
                newDb.execSQL("CREATE TABLE IF NOT EXISTS kvs (item_key TEXT PRIMARY KEY, item_value TEXT)");
                if (newDb.getVersion() < TARGET_DB_VERSION) {
                    newDb.setVersion(TARGET_DB_VERSION);
                }
                // Both keys are written in the same transaction, so finding the apps key means the
                // categories key was committed too. The return still runs the finally that closes
                // newDb.
                if (isKeyExists(newDb, KEY_BACKUP_APPS)) {
                    Log.i(TAG, "performMigration: DATA ALREADY MIGRATED (KEY FOUND). SKIPPING.");
                    return;
                }
                Log.i(TAG, "performMigration: STARTING MIGRATION FROM " + OLD_DB_NAME + " TO " + NEW_DB_NAME + " (KVS MODE)");
                // Both inserts commit together or not at all.
                newDb.beginTransaction();
                try {
                    // Opened read-only, so the old database is never modified.
                    try (SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(oldDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                        insertIntoKvs(newDb, KEY_BACKUP_CATEGORIES, getCategoriesAsJson(oldDb).toString());
                        insertIntoKvs(newDb, KEY_BACKUP_APPS, getAppsAsJson(oldDb).toString());
                    } catch (SQLiteDatabaseCorruptException e) {
                        Log.e(TAG, "performMigration: OLD DATABASE IS CORRUPT. CANNOT MIGRATE.", e);
                        // The return skips setTransactionSuccessful, so the finally below rolls
                        // back, and the outer finally then closes the database.
                        success = true;
                        return;
                    }
                    newDb.setTransactionSuccessful();
                    Log.i(TAG, "performMigration: MIGRATION COMPLETED SUCCESSFULLY.");
                    success = true;
                } catch (SQLiteFullException e) {
                    Log.e(TAG, "performMigration: DEVICE STORAGE FULL. CANNOT MIGRATE.", e);
                    success = true;
                } catch (SQLiteDiskIOException e) {
                    Log.e(TAG, "performMigration: DISK IO ERROR.", e);
                    success = true;
                } catch (Exception e) {
                    Log.e(TAG, "performMigration: GENERAL MIGRATION FAILURE.", e);
                    // Rethrowing keeps the exception's type, so a lock error is still caught by
                    // the retry handler below. Anything else reaches the fatal handler.
                    throw e;
                } finally {
                    // Checking inTransaction avoids calling endTransaction when beginTransaction
                    // never ran.
                    if (newDb != null && newDb.inTransaction()) {
                        newDb.endTransaction();
                    }
                }
            } catch (SQLiteDatabaseLockedException e) {
                attempt++;
                Log.w(TAG, "performMigration: DATABASE LOCKED. RETRYING (" + attempt + "/3)...", e);
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ignored) {
                }
            } catch (Exception e) {
                Log.e(TAG, "performMigration: FATAL ERROR OPENING NEW DATABASE.", e);
                success = true;
            } finally {
                // The database is closed after every pass, so each retry reopens the file. On a
                // later pass newDb may still point at the previous, already closed instance, which
                // isOpen filters out.
                if (newDb != null && newDb.isOpen()) {
                    try {
                        newDb.close();
                    } catch (Exception e) {
                        Log.w(TAG, "performMigration: ERROR CLOSING DATABASE.", e);
                        // A failed close also stops further attempts.
                        success = true;
                    }
                }
            }
        }
    }

    /**
     * Inserts one key-value row; value must be non-null because its length is logged.
     */
    private static void insertIntoKvs(SQLiteDatabase db, String key, String value) {
        ContentValues kvsValues = new ContentValues();
        kvsValues.put(COL_KEY, key);
        kvsValues.put(COL_VALUE, value);
        // CONFLICT_REPLACE makes a repeated migration overwrite the key instead of failing on the
        // primary key.
        db.insertWithOnConflict(TABLE_KVS, null, kvsValues, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d(TAG, "Inserted/Updated KVS Key: " + key + " (Length: " + value.length() + ")");
    }

    /**
     * Converts each row of the old categories table into an object with a string id and a title.
     * For example, row (7, "Movies") becomes {"id":"7","title":"Movies"}, and a null name becomes
     * "Unknown". Returns an empty array when the table has no rows.
     */
    private static JSONArray getCategoriesAsJson(SQLiteDatabase oldDb) {
        JSONArray jsonArray = new JSONArray();
        try {
            Cursor cursor = oldDb.rawQuery("SELECT id, name FROM categories", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Column indexes are resolved once, on the first row, and reused for every
                        // row.
                        int idIdx = cursor.getColumnIndex("id");
                        int nameIdx = cursor.getColumnIndex("name");
                        Log.d(TAG, "getCategoriesAsJson: FOUND " + cursor.getCount() + " CATEGORIES.");
                        while (!cursor.isAfterLast()) {
                            String id = String.valueOf(cursor.getInt(idIdx));
                            String name = cursor.getString(nameIdx);
                            if (name == null) {
                                name = "Unknown";
                            }
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", id);
                                jsonObject.put("title", name);
                                jsonArray.put(jsonObject);
                            } catch (Exception e) {
                                Log.e(TAG, "JSON Error in category", e);
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return jsonArray;
        } catch (Exception e) {
            Log.e(TAG, "getCategoriesAsJson: ERROR READING OLD CATEGORIES.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks whether categoryApps has an order_index column and picks the query to match. Each row
     * with a package name becomes an object, e.g. (3, "com.example.app", 2) gives
     * {"appCode":"com.example.app","appCategoryId":"3","sortOrder":2}.
     */
    private static JSONArray getAppsAsJson(SQLiteDatabase oldDb) {
        boolean hasOrderIndex = false;
        Cursor check = oldDb.rawQuery("PRAGMA table_info(categoryApps)", null);
        if (check != null) {
            try {
                if (check.moveToFirst()) {
                    do {
                        if ("order_index".equals(check.getString(1))) {
                            hasOrderIndex = true;
                            break;
                        }
                    } while (check.moveToNext());
                }
            } catch (Throwable th) {
                try {
                    check.close();
                } catch (Throwable suppressed) {
                    th.addSuppressed(suppressed);
                }
                throw th;
            }
        }
        if (check != null) {
            check.close();
        }
        String queryApps = hasOrderIndex ? "SELECT category_id, package_name, order_index FROM categoryApps" : "SELECT category_id, package_name FROM categoryApps";
        JSONArray jsonArray = new JSONArray();
        try {
            Cursor cursor = oldDb.rawQuery(queryApps, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int catIdx = cursor.getColumnIndex("category_id");
                        int pkgIdx = cursor.getColumnIndex("package_name");
                        // -1 marks the missing column, and sortOrder then falls back to 0.
                        int orderIdx = hasOrderIndex ? cursor.getColumnIndex("order_index") : -1;
                        Log.d(TAG, "getAppsAsJson: FOUND " + cursor.getCount() + " APPS.");
                        while (!cursor.isAfterLast()) {
                            String categoryId = String.valueOf(cursor.getInt(catIdx));
                            String packageName = cursor.getString(pkgIdx);
                            int sortOrder = orderIdx != -1 ? cursor.getInt(orderIdx) : 0;
                            // Rows with a null or empty package name are skipped rather than
                            // stored.
                            if (packageName != null && !packageName.isEmpty()) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("appCode", packageName);
                                    jsonObject.put("appCategoryId", categoryId);
                                    jsonObject.put("sortOrder", sortOrder);
                                    jsonArray.put(jsonObject);
                                } catch (Exception e) {
                                    Log.e(TAG, "JSON Error in app", e);
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return jsonArray;
        } catch (Exception e) {
            // Wrapped the same way as in getCategoriesAsJson.
            Log.e(TAG, "getAppsAsJson: ERROR READING OLD APPS.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false for a null or closed database and for any query error. performMigration reads
     * false as "not yet migrated" and goes ahead with copying.
     */
    private static boolean isKeyExists(SQLiteDatabase db, String key) {
        if (db == null || !db.isOpen()) {
            return false;
        }
        try (Cursor cursor = db.query(TABLE_KVS, new String[]{COL_KEY}, "item_key=?", new String[]{key}, null, null, null)) {
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
