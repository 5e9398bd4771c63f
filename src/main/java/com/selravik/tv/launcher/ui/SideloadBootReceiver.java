package com.selravik.tv.launcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * On boot, reads the auto-start flag from the app's own key-value table and, only if it is "true",
 * starts SideloadBootLaunchService.
 */
public class SideloadBootReceiver extends BroadcastReceiver {

    private static final String TAG = "SideloadBootReceiver";

    // Uygulamanın dahili veritabanına erişmek için gerekli bilgiler
    private static final String DATABASE_NAME = "essentials_storage.db";
    /**
     * These names must match the table the app writes. A wrong table name raises SQLiteException
     * and a wrong key finds no row; both leave auto-start off.
     */
    private static final String TABLE_NAME = "kvs";
    private static final String COL_KEY = "item_key";
    private static final String COL_VALUE = "item_value";
    private static final String TARGET_KEY = "stores.general.isAutoStartOnBootEnabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Gelen Context veya Intent'in null olup olmadığını kontrol et.
        if (context == null || intent == null) {
            Log.e(TAG, "onReceive: CONTEXT OR INTENT IS NULL. ABORTING.");
            return;
        }

        String action = intent.getAction();
        // Other actions are ignored without calling goAsync, so there is no pending result to
        // finish.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "onReceive: BOOT COMPLETED EVENT RECEIVED.");
            
            // BroadcastReceiver'ın onReceive metodu ana thread'de çalıştığı için
            // uzun sürebilecek işlemleri (veritabanı okuma gibi) arka plan thread'inde yapmalıyız.
            // goAsync() bu işlem için idealdir.
            final PendingResult pendingResult = goAsync();
            final Context appContext = context.getApplicationContext(); // Context sızıntılarını önlemek için

            // finish must run exactly once on every path, or the broadcast stays pending until the
            // system times it out.
            new Thread(() -> {
                try {
                    // Asıl kontrol ve başlatma işlemini çağır
                    checkAndStartApp(appContext);
                } catch (Throwable t) {
                    // Throwable is caught so that an error on this thread is logged instead of
                    // crashing the process.
                    Log.e(TAG, "onReceive: CRITICAL ERROR DURING BOOT HANDLING.", t);
                } finally {
                    // İşlem bitti, broadcast'in tamamlandığını sisteme bildir.
                    // Bu çağrı çok önemlidir.
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }).start();
        }
    }

    /**
     * Auto-start stays off when the file is missing, the key has no row, reading fails, or the
     * stored value is null. Only a case-insensitive "true" starts the service.
     */
    private void checkAndStartApp(Context context) {
        // 1. Veritabanı dosyasını bul
        File dbFile = context.getDatabasePath(DATABASE_NAME);

        // 2. Ayar ön tanımlı olarak "false" olsun.
        String autoStartValue = "false";

        // 3. Eğer veritabanı dosyası varsa, içinden okumaya çalış.
        if (dbFile != null && dbFile.exists()) {
            // OPEN_READONLY flag'i sadece okuma yapacağımızı belirtir.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                try (Cursor cursor = db.query(
                        TABLE_NAME,
                        new String[]{COL_VALUE}, // Sadece value sütununu çek
                        COL_KEY + "=?",         // WHERE item_key=?
                        new String[]{TARGET_KEY},     // Parametre
                        null, null, null
                )) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Kayıt bulundu, değerini al.
                            autoStartValue = cursor.getString(0);
                        }
                    }
                }
            } catch (SQLiteException e) {
                // Veritabanı okuma hatası olursa logla, uygulama patlamasın. Varsayılan false kalacak.
                Log.e(TAG, "checkAndStartApp: SQLITE ERROR READING CONFIGURATION.", e);
            } catch (Exception e) {
                // Beklenmedik diğer hataları yakala.
                Log.e(TAG, "checkAndStartApp: GENERAL ERROR READING DATABASE.", e);
            }
        } else {
            Log.w(TAG, "checkAndStartApp: DATABASE FILE NOT FOUND. ASSUMING FALSE.");
        }

        Log.d(TAG, "checkAndStartApp: AUTO-START CONFIGURATION: " + autoStartValue);

        // 4. Değeri kontrol et ve uygulamayı başlat.
        // "true" stringini küçük/büyük harf duyarsız kontrol etmek daha güvenlidir.
        if ("true".equalsIgnoreCase(autoStartValue)) {
            Log.i(TAG, "checkAndStartApp: AUTO-START ENABLED. STARTING FOREGROUND SERVICE.");
            try {
                Intent launchServiceIntent = new Intent(context, SideloadBootLaunchService.class);
                // From Android 8 a background startService throws. startForegroundService obliges
                // the service to call startForeground, which it does first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(launchServiceIntent);
                } else {
                    context.startService(launchServiceIntent);
                }
                Log.i(TAG, "checkAndStartApp: FOREGROUND SERVICE STARTED SUCCESSFULLY.");
            } catch (Exception e) {
                Log.e(TAG, "checkAndStartApp: FAILED TO START FOREGROUND SERVICE.", e);
            }
        } else {
            Log.i(TAG, "checkAndStartApp: AUTO-START IS DISABLED BY CONFIGURATION.");
        }
    }
}
