// Stand-in for androidx.browser's ICustomTabsCallback interface (android.support.customtabs): the
// callback binder that a browser calls back with navigation events; its Stub hands them on to a
// CustomTabsCallback.
package android.support.customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import androidx.browser.customtabs.CustomTabsCallback;

public interface ICustomTabsCallback extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";
    int ON_NAVIGATION_EVENT = IBinder.FIRST_CALL_TRANSACTION;

    class Stub extends Binder implements ICustomTabsCallback {

        private final CustomTabsCallback callback;

        public Stub(CustomTabsCallback callback) {
            this.callback = callback;
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != ON_NAVIGATION_EVENT) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            callback.onNavigationEvent(data.readInt());
            return true;
        }
    }
}
