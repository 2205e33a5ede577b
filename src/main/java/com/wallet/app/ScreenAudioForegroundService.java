/*
 * Foreground service of media projection type that keeps an ongoing notification up. The static
 * start and stop wrap startForegroundService and stopService, so callers need only a Context.
 * Channel and builder come from the local-notifications NotificationHelper, and START_NOT_STICKY
 * leaves the service stopped if the system kills it.
 */
package com.wallet.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.capacitorjs.plugins.localnotifications.NotificationHelper;

/**
 * 内部音频采集的前台服务（mediaProjection 类型）：屏幕共享期间保持系统音频采集存活。
 */
public class ScreenAudioForegroundService extends Service {

    private static final int NOTIFICATION_ID = 4712;

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, ScreenAudioForegroundService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ScreenAudioForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannel ch = NotificationHelper.createChannel();
        NotificationHelper.configureChannel(ch);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        // A service started with startForegroundService must call startForeground promptly, and
        // the media projection type passed here must be one the service is declared with.
        startForeground(NOTIFICATION_ID, NotificationHelper.notificationBuilder(this)
            .setContentTitle("正在共享系统音频")
            .setContentText("屏幕共享包含设备播放的声音")
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setOngoing(true)
            .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
