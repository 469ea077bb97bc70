/*
 * Keeps the remote rig session alive in the background by running as a foreground service behind
 * an ongoing, low-importance notification. onCreate sets up the notification channel before
 * onStartCommand posts the notification through startForeground. On API 29+ the foreground type is
 * media playback, with microphone added only when the starting intent sets EXTRA_MICROPHONE_READY.
 * Binding is not offered, since onBind returns null.
 */
package com.vellevex.hamradiolist.remoterig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class RemoteRigForegroundService extends Service {

    /**
     * A boolean intent extra read by onStartCommand; when it is absent or false, the microphone
     * foreground type is left out.
     */
    public static final String EXTRA_MICROPHONE_READY = "microphone_ready";

    private static final int NOTIFICATION_ID = 0x02C6;
    private static final String CHANNEL_ID = "hamradiolist_remote_rig_live";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A sticky restart delivers a null intent, so a recreated service runs without the
                // microphone type.
                boolean microphoneReady = intent != null && intent.getBooleanExtra(EXTRA_MICROPHONE_READY, false);
                int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        | (microphoneReady ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                // The platform can reject a requested type with a SecurityException, which is
                // caught below.
                startForeground(NOTIFICATION_ID, notification, serviceType);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        } catch (SecurityException ignored) {
            // Do not crash if the platform rejects a requested service type.
            stopSelf();
            // Not sticky, so the system does not recreate a service that just stopped itself.
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older builders take no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Remote Rig live session",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps HamRadioList Remote Rig audio and radio control live in the background.");
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        // SINGLE_TOP with CLEAR_TOP makes a tap reuse an existing MainActivity at the top of its
        // task instead of stacking a new one.
        Intent launchIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT refreshes any existing
        // PendingIntent with request code 0 rather than creating a second one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        return builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("HamRadioList Remote Rig is live")
                .setContentText("Radio audio and control stay connected in the background.")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }
}
