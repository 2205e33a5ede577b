/*
 * Picks a package that offers the Custom Tabs service and binds to it, preferring the one that is
 * the default handler for http links. The connection callback publishes client once the service
 * connects. On disconnect it clears client and session together. BrowserCallback reads and writes
 * isInitialLoad and tabEvents.
 */
package com.capacitorjs.plugins.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;

// 浏览器实现：绑定默认浏览器的 Custom Tabs 服务，连接存于 client，会话存于 session。
public class Browser {

    static final String ACTION = "android.support.customtabs.action.CustomTabsService";

    public final BrowserPlugin plugin;
    public Context context;
    public CustomTabsClient client;
    public CustomTabsSession session;
    public boolean isInitialLoad = true;
    public final TabEvents tabEvents = new TabEvents();

    public Browser(Context context, BrowserPlugin plugin) {
        this.plugin = plugin;
        this.context = context;
    }

    /** 绑定默认浏览器（否则第一个）提供的服务；没有浏览器提供时 client 保持为 null。 */
    public void bindService() {
        PackageManager pm = context.getPackageManager();
        // The activity that would open a bare http URL counts as the default browser; if nothing
        // resolves, def is null and the first listed service is kept.
        ResolveInfo def = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
        String pkg = null;
        for (ResolveInfo ri : pm.queryIntentServices(new Intent(ACTION), 0)) {
            // The first service found is always taken, and a later one replaces it only if it
            // comes from the default browser's package. For example, with services from A, B and C
            // and B as the default, the loop takes A, then B, then leaves C out.
            if (pkg == null || def != null && def.activityInfo.packageName.equals(ri.serviceInfo.packageName)) {
                pkg = ri.serviceInfo.packageName;
            }
        }
        if (pkg == null) return;
        // The binding goes through the application context rather than through context, because
        // launchFrom may swap context for an activity.
        context.getApplicationContext().bindService(new Intent(ACTION).setPackage(pkg), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The client is filled in by hand, with the raw binder wrapped in the AIDL proxy
                // and the component name. It is assigned to the field only when complete.
                CustomTabsClient connection = new CustomTabsClient();
                connection.service = new ICustomTabsService.Proxy(service);
                connection.serviceComponentName = name;
                client = connection;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
                session = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
