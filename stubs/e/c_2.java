// Stand-in for the shortened androidx.browser ICustomTabsService proxy (e): calls the browser's
// Custom Tabs service over its IBinder.
package e;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class c_2 implements e_2 {

    private final IBinder a;

    public c_2(IBinder service) {
        a = service;
    }

    @Override
    public IBinder asBinder() {
        return a;
    }

    /** Asks the browser for a new session that reports to callback. */
    public boolean b(b_2 callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongBinder(callback.asBinder());
            a.transact(NEW_SESSION, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
