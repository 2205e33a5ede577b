/*
 * Static helpers for the screen-share notification. createChannel and notificationBuilder share
 * the ver_screen_share id, so notifications built here post to that channel once it is registered.
 * configureChannel must run before registration, because the system keeps a channel's sound and
 * vibration settings as they were when it was first created.
 */
package com.capacitorjs.plugins.localnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * 屏幕共享通知：渠道（ver_screen_share）、构建器与不导出的广播接收器注册。
 */
public final class NotificationHelper {

    private static final String CHANNEL_ID = "ver_screen_share";

    private NotificationHelper() {}

    public static NotificationChannel createChannel() {
        // Low importance means the channel's notifications make no sound and do not pop up.
        return new NotificationChannel(CHANNEL_ID, "屏幕共享", NotificationManager.IMPORTANCE_LOW);
    }

    /** 常驻通知：不响铃、不振动、不显示角标。 */
    public static void configureChannel(NotificationChannel channel) {
        // A null sound with null attributes makes the channel silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
    }

    public static Notification.Builder notificationBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    /** API 33+：只接收本应用的广播。 */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
