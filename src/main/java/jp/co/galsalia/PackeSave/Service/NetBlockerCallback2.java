/*
 * Defines a Binder callback that passes two ints, an overall status and a second status, across
 * processes. Stub.asInterface returns the same-process implementation when the binder's descriptor
 * matches, and otherwise it wraps the binder in a Proxy. Proxy.onDualStatusChanged marshals the
 * descriptor token and both ints, in that order, into a Parcel that is sent one-way. On the
 * receiving side Stub.onTransact verifies the token, reads the ints back in the same order and
 * hands them to onDualStatusChanged.
 */
package jp.co.galsalia.PackeSave.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NetBlockerCallback2 extends IInterface {
    abstract public static class Stub extends Binder implements NetBlockerCallback2 {

        public Stub() {
            // Attaching under this descriptor lets asInterface return this object directly instead
            // of a Proxy when caller and implementation share a process.
            this.attachInterface(this, "jp.co.galsalia.PackeSave.Service.INetBlockerCallback2");
        }

        public static NetBlockerCallback2 asInterface(IBinder iBinder) {
            if (iBinder == null) return null;
            IInterface localInterface = iBinder.queryLocalInterface("jp.co.galsalia.PackeSave.Service.INetBlockerCallback2");
            if (localInterface == null || !(localInterface instanceof NetBlockerCallback2)) return new Proxy(iBinder);

            return (NetBlockerCallback2) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("jp.co.galsalia.PackeSave.Service.INetBlockerCallback2");
                    return true;
                case TRANSACTION_onDualStatusChanged:
                    // A call carrying another interface's token, such as NetBlockerCallback's,
                    // fails here with an exception rather than being misread.
                    data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlockerCallback2");
                    int overAll = data.readInt();
                    // The reads must mirror the Proxy's write order: if the two were swapped, the
                    // overall value would arrive as the second argument.
                    int particularStatus = data.readInt();
                    onDualStatusChanged(overAll, particularStatus);
                    return true;
            }
            // Codes other than the two above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flag);
        }

        /**
         * Reuses code 1, as NetBlockerCallback does; the descriptor check, not the code, tells the
         * two interfaces apart.
         */
        static final int TRANSACTION_onDualStatusChanged = 1;
        public static final int noResult;

        public static class Proxy implements NetBlockerCallback2 {
            public IBinder remote;
            public Proxy(IBinder iBinder) { remote = iBinder; }

            public IBinder asBinder() { return this.remote; }

            public void onDualStatusChanged(int overAll, int particularStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlockerCallback2");
                    data.writeInt(overAll);
                    data.writeInt(particularStatus);

                    // One-way call; a failed transaction is ignored.
                    if (!remote.transact(TRANSACTION_onDualStatusChanged, data, null, IBinder.FLAG_ONEWAY)) {
                        int ignored = Stub.noResult;
                    }
                } finally {
                    // Recycling in finally releases the Parcel even if transact throws a
                    // RemoteException.
                    data.recycle();
                }
            }
        }

        static {
            noResult = 0;
        }
    }
    public void onDualStatusChanged(int overAll,int wifiStatus) throws RemoteException;

}
