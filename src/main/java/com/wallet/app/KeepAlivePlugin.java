/*
 * Starts and stops KeepAliveService from JS. It passes the notification title, text and channel
 * name as intent extras, with defaults "VER", "" and "Background". On Android 8 and later it uses
 * startForegroundService, under which the service must promptly call startForeground; on older
 * versions it uses a plain startService. stop resolves right after asking the system to stop the
 * service, whether or not it was running.
 */
package com.wallet.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KeepAlive")
public final class KeepAlivePlugin extends Plugin {

    @PluginMethod
    public final void start(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), KeepAliveService.class);
            String title = call.getString("title");
            intent.putExtra("title", title == null ? "VER" : title);
            String text = call.getString("text");
            intent.putExtra("text", text == null ? "" : text);
            String channelName = call.getString("channelName");
            intent.putExtra("channelName", channelName == null ? "Background" : channelName);
            Context context = getContext();
            // Below API 26 a plain started service is allowed, so the foreground-start path is
            // used only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("启动保活服务失败", e);
        }
    }

    @PluginMethod
    public final void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), KeepAliveService.class));
        call.resolve();
    }
}
