// Stand-in for androidx.browser's CustomTabsSession: its lock, service, callback, the browser's
// ComponentName and the session id.
package androidx.browser.customtabs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

public class CustomTabsSession {
    public Object lock;
    public ICustomTabsService service;
    public ICustomTabsCallback callback;
    public ComponentName componentName;
    public PendingIntent id;
}
