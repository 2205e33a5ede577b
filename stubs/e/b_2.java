// Stand-in for the shortened androidx.browser ICustomTabsCallback (e): the callback binder type that
// a browser calls back with navigation events.
package e;

import android.os.IInterface;

public interface b_2 extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";
    int ON_NAVIGATION_EVENT = android.os.IBinder.FIRST_CALL_TRANSACTION;
}
