// Stand-in for androidx.browser's ICustomTabsService interface (android.support.customtabs): the
// browser's Custom Tabs service, and the proxy that calls it over its IBinder.
package android.support.customtabs;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICustomTabsService extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";
    int NEW_SESSION = IBinder.FIRST_CALL_TRANSACTION + 1;

    /** Asks the browser for a new session that reports to callback. */
    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    class Proxy implements ICustomTabsService {

        private final IBinder remote;

        public Proxy(IBinder service) {
            remote = service;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback.asBinder());
                remote.transact(NEW_SESSION, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
