/*
 * Keeps the app running as a started foreground service behind an ongoing, low-importance
 * notification whose title, text and channel name come from the starting intent's extras. Each
 * start re-registers the channel and re-posts notification 1001, and START_STICKY has the system
 * restart the service after killing it.
 */
package com.wallet.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保活前台服务：通知显示 intent 的 title / text，渠道名取 channelName。
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "keep_alive";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent, so every extra falls back: title VER, empty text,
        // channel Background.
        String title = intent == null ? null : intent.getStringExtra("title");
        String text = intent == null ? null : intent.getStringExtra("text");
        String channelName = intent == null ? null : intent.getStringExtra("channelName");
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
            CHANNEL_ID, channelName == null ? "Background" : channelName, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title == null ? "VER" : title)
            .setContentText(text == null ? "" : text)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only by start and stop.
        return null;
    }
}
