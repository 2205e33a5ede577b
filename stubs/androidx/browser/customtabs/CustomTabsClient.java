// Stand-in for androidx.browser's CustomTabsClient: the connection to a browser's Custom Tabs
// service and the service's ComponentName.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.support.customtabs.ICustomTabsService;

public class CustomTabsClient {
    public ICustomTabsService service;
    public ComponentName serviceComponentName;
}
