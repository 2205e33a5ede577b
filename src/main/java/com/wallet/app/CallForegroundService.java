/*
 * Each start command creates the call channel, builds an ongoing call notification and promotes
 * the service to the foreground with the phone-call type. Creating a channel that already exists
 * does no harm. Because the notification id is fixed, a later start replaces the shown
 * notification instead of adding a second one.
 */
package com.wallet.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * 通话前台服务：通知显示 intent 的 title / body，点按回到 app，挂断按钮（hangup 文案）发出
 * com.wallet.app.CALL_HANGUP 广播给本 app，由 CallAudioPlugin 转成 callHangupRequested。
 */
public class CallForegroundService extends Service {

    private static final String CHANNEL_ID = "call";
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves title, body and hangup all null; only the hangup button has a
        // fallback label.
        String title = intent == null ? null : intent.getStringExtra("title");
        String body = intent == null ? null : intent.getStringExtra("body");
        String hangup = intent == null ? null : intent.getStringExtra("hangup");
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通话", NotificationManager.IMPORTANCE_LOW));
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. FLAG_UPDATE_CURRENT
        // lets a matching PendingIntent that already exists take the new extras.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The same request code and explicit package are used on every start, so one PendingIntent
        // is reused and only this app's receivers get the broadcast.
        PendingIntent hangupPi = PendingIntent.getBroadcast(this, 0,
            new Intent("com.wallet.app.CALL_HANGUP").setPackage(getPackageName()), piFlags);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, hangup == null ? "挂断" : hangup, hangupPi).build());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification then gets no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) b.setContentIntent(PendingIntent.getActivity(this, 0, launch, piFlags));
        // 清单只声明了 phoneCall 类型，video / meeting 不另加类型
        startForeground(NOTIFICATION_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed; it runs again only when started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
