package c2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;

import com.capacitorjs.plugins.browser.BrowserPlugin;

import s.h_2;
import w1.n_2;

// 浏览器实现：绑定默认浏览器的 Custom Tabs 服务，连接存于 c，会话存于 d。
public class b_2 {

    static final String ACTION = "android.support.customtabs.action.CustomTabsService";

    public final BrowserPlugin a;
    public Context b;
    public n_2 c;
    public h_2 d;
    public boolean e = true;
    public final d_2 f = new d_2();

    public b_2(Context context, BrowserPlugin plugin) {
        a = plugin;
        b = context;
    }

    /** 绑定默认浏览器（否则第一个）提供的服务；没有浏览器提供时 c 保持为 null。 */
    public void a() {
        PackageManager pm = b.getPackageManager();
        ResolveInfo def = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
        String pkg = null;
        for (ResolveInfo ri : pm.queryIntentServices(new Intent(ACTION), 0)) {
            if (pkg == null || def != null && def.activityInfo.packageName.equals(ri.serviceInfo.packageName)) {
                pkg = ri.serviceInfo.packageName;
            }
        }
        if (pkg == null) return;
        b.getApplicationContext().bindService(new Intent(ACTION).setPackage(pkg), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                n_2 connection = new n_2();
                connection.a = new e.c_2(service);
                connection.b = name;
                c = connection;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                c = null;
                d = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
