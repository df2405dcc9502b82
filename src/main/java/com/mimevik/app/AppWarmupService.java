/*
 * Runs a short-lived foreground service that shows a minimal ongoing notification and then stops
 * itself. onCreate and onStartCommand both put the service in the foreground, and each start
 * command also restarts a two-minute stop timer on a main-thread Handler, so repeated starts
 * extend the window instead of stacking timers. The stop Runnable calls stopSelf, and onDestroy
 * removes any pending one so it cannot fire afterward. The service offers no binding.
 */
package com.mimevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AppWarmupService extends Service {

    private static final String TAG = "AppWarmupService";
    private static final String CHANNEL_ID = "app_warmup_v1";
    /**
     * A fixed ID makes every startForeground call update the same notification rather than post a
     * new one.
     */
    private static final int NOTIFICATION_ID = 2001;
    /**
     * Two minutes.
     */
    private static final long AUTO_STOP_DELAY_MS = 2 * 60 * 1000L;

    /**
     * Bound to the main looper, so stopTask runs on the same thread as the lifecycle callbacks; 2
     * * 60 * 1000 gives a 120000 ms window.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so this exact instance can be cancelled with removeCallbacks.
     */
    private final Runnable stopTask = () -> {
        Log.i(TAG, "Warmup timeout reached. Stopping service.");
        stopSelf();
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "=== AppWarmupService onCreate ===");
        ensureForegroundStarted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "=== AppWarmupService onStartCommand ===");
        ensureForegroundStarted();
        // Cancelling first leaves at most one pending stop; for example, a second start at 90 s
        // moves the stop from 120 s to 210 s.
        handler.removeCallbacks(stopTask);
        handler.postDelayed(stopTask, AUTO_STOP_DELAY_MS);
        // START_STICKY asks the system to recreate the service if it is killed, in which case
        // onStartCommand runs again with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Tries the data-sync foreground type on Android 10 and later and falls back to the untyped
     * overload if that throws; if both fail it only logs, so the service keeps running outside the
     * foreground.
     */
    @SuppressWarnings("deprecation")
    private void ensureForegroundStarted() {
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (Exception e) {
                    Log.w(TAG, "startForeground with dataSync failed, trying fallback", e);
                    startForeground(NOTIFICATION_ID, notification);
                }
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to enter foreground state completely", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "AppWarmupService onDestroy");
        // Without this, a pending stopTask could still call stopSelf after the service is
        // destroyed.
        handler.removeCallbacks(stopTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reachable only through start
        // requests.
        return null;
    }

    private Notification buildNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android 8; the channel is created once and reused afterward, so
        // edits to its name or importance here will not reach devices that already have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existing = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (existing == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Mimevik Ready",
                        NotificationManager.IMPORTANCE_MIN
                );
                channel.setDescription("Keeps Mimevik ready for incoming calls after reboot");
                notificationManager.createNotificationChannel(channel);
            }
        }

        // PRIORITY_MIN covers devices below Android 8, where the channel's IMPORTANCE_MIN does not
        // apply, and setOnlyAlertOnce keeps repeated startForeground calls from alerting again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Mimevik is ready")
                .setContentText("Preparing for incoming calls")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
