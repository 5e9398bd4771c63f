package com.selravik.tv.launcher.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Bu servis, yeniden başlatma sonrası ana Activity'yi başlatmak için kullanılır.
 * Bir bildirimle "Ön Plan" (Foreground) servisi olarak çalışır ve tamamlandıktan sonra kendini kapatır.
 */
public class SideloadBootLaunchService extends Service {

    private static final String TAG = "BootLaunchService";
    private static final String CHANNEL_ID = "boot_launch_channel";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: SERVICE CREATED");
        // Created here so the channel exists before onStartCommand builds the notification that
        // uses it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: SERVICE STARTED");

        // Servisin arkaplanda otomatikman temizlenmesini engellemek için bildirimle ön plana alması
        Notification notification = createNotification();
        // Called first, before any work. On Android 8+ the receiver starts this service with
        // startForegroundService, and the system stops the app if startForeground is not called
        // shortly after.
        startForeground(NOTIFICATION_ID, notification);

        // Asıl işlemi arka plan thread'inde yap.
        new Thread(() -> {
            // The 2000 ms wait runs on this thread, so it never blocks the main thread. stopSelf
            // in finally ends the service whether or not the launch worked.
            try {
                // Aktivite başlatılmadan önce kısa bir süre beklenir
                Thread.sleep(2000);

                // Ana aktiviteyi başlatmak için Intent oluşturulur
                Intent launchIntent = new Intent(SideloadBootLaunchService.this, LauncherActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      // Service bağlamından başlattığımız için gerekli
                // CLEAR_TASK only takes effect together with NEW_TASK. The activity becomes the
                // root of a fresh task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);       // Uygulama yığınını temizle
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Aktiviteyi öne getir
                launchIntent.setAction(Intent.ACTION_MAIN);              // Uygulamanın ana giriş noktası olduğunu belirt
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);      // Launcher kategorisini ekle
                
                startActivity(launchIntent);
                Log.i(TAG, "launchThread: ACTIVITY LAUNCHED SUCCESSFULLY");

            } catch (Exception e) {
                Log.e(TAG, "launchThread: FAILED TO LAUNCH ACTIVITY", e);
            } finally {
                // İşlem ister başarılı ister başarısız olsun, işimiz bittiği için servisi durdur.
                stopSelf();
            }
        }).start();

        // If the process is killed before stopSelf, the system does not recreate the service, so
        // the launch is not retried.
        return START_NOT_STICKY; // Servis sistem tarafından öldürülürse otomatik yeniden başlatma
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bu servis bağlanamaz.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: SERVICE DESTROYED");
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Boot Launch Service",
                    NotificationManager.IMPORTANCE_LOW // Bildirim sessiz olsun
            );
            serviceChannel.setDescription("Used to start the app after boot");
            serviceChannel.setShowBadge(false);

            // NotificationManager servisini al ve kanalı oluştur
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private Notification createNotification() {
        // Bildirimin görünümünü oluştur
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Starting Launcher")
                .setContentText("Please wait...") 
                .setPriority(NotificationCompat.PRIORITY_LOW) 
                .setOngoing(true) // Kullanıcı bildirimi silemesin
                .setAutoCancel(false);
        
        // A small icon is required, because startForeground rejects a notification without one.
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon);

        return builder.build();
    }
}
