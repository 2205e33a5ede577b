// Stand-in for the shortened androidx.browser ICustomTabsService (e): the browser's Custom Tabs service.
package e;

import android.os.IInterface;

public interface e_2 extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";
    int NEW_SESSION = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
}
