/*
 * Defines a Binder callback that carries one int status across processes. It has a Stub that
 * receives calls and a Proxy that sends them. A caller gets a NetBlockerCallback from an IBinder
 * through Stub.asInterface, which returns the same-process object when one is registered under the
 * descriptor and a Proxy otherwise. Proxy.onStatusChanged writes the descriptor token and the int
 * into a Parcel and sends it one-way. On the receiving side Stub.onTransact checks the token,
 * reads the int and calls the implementation's onStatusChanged.
 */
package jp.co.galsalia.PackeSave.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


public interface NetBlockerCallback extends IInterface {

    abstract public static class Stub extends Binder implements NetBlockerCallback {

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface find this object,
            // so asInterface skips the Proxy within one process.
            this.attachInterface(this, "jp.co.galsalia.PackeSave.Service.INetBlockerCallback");
        }

        public static NetBlockerCallback asInterface(IBinder iBinder) {
            if (iBinder == null) return null;
            IInterface localInterface = iBinder.queryLocalInterface("jp.co.galsalia.PackeSave.Service.INetBlockerCallback");
            // A binder from another process yields null here, so it is wrapped in a Proxy that
            // marshals each call.
            if (localInterface == null || !(localInterface instanceof NetBlockerCallback)) return new Proxy(iBinder);

            return (NetBlockerCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("jp.co.galsalia.PackeSave.Service.INetBlockerCallback");
                    return true;
                case TRANSACTION_onStatusChanged:
                    // enforceInterface throws if the token the Proxy wrote does not match this
                    // descriptor; no reply is written, matching the one-way send.
                    data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlockerCallback");
                    int overAll = data.readInt();

                    onStatusChanged(overAll);

                    return true;
            }
            return super.onTransact(code, data, reply, flag);
        }

        /**
         * Must equal the code the Proxy passes to transact; 1 is Binder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onStatusChanged = 1;

        public static final int noResult;
        public static class Proxy implements NetBlockerCallback {
            public IBinder remote;
            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }
            public IBinder asBinder() {
                return this.remote;
            }
            public void onStatusChanged(int overall) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlockerCallback");
                    data.writeInt(overall);
                    // One-way call; a failed transaction is ignored.
                    if (!this.remote.transact(TRANSACTION_onStatusChanged, data, null, IBinder.FLAG_ONEWAY)) {
                        int ignored = Stub.noResult;
                    }
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
        static {
            noResult = 0;
        }
    }
    public void onStatusChanged(int statusOverall) throws RemoteException;
}
