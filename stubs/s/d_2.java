// Stand-in for the shortened androidx.browser callback binder (s): the browser's calls on it hand
// the navigation events on to the plugin's callback.
package s;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import j.y_2;

public class d_2 extends Binder implements e.b_2 {

    private final y_2 a;

    public d_2(y_2 callback) {
        a = callback;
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
        a.a(data.readInt());
        return true;
    }
}
