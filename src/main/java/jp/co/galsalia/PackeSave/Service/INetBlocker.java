/*
 * Defines the binder interface of the blocking service, with a Stub for the service side and a
 * Proxy for callers. asInterface hands a caller the Stub itself when it lives in the same process.
 * Otherwise it returns a Proxy that packs each call into a Parcel led by the interface token and
 * sends it under a transaction code. Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the service's implementation and writes the reply. Both sides must agree on
 * each code and on each argument's order and type, so changing one method means matching edits to
 * its proxy method, its onTransact case and the code table.
 */
package jp.co.galsalia.PackeSave.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface INetBlocker extends IInterface
{
	/**
	 * Subclassed by the service, which supplies the INetBlocker methods and the three abstract
	 * ones below; onTransact routes each incoming code to them.
	 */
	abstract class Stub extends Binder implements INetBlocker
	{
		/**
		 * attachInterface lets queryLocalInterface return this object, so callers in the same
		 * process skip parceling.
		 */
		public Stub() { this.attachInterface(this, "jp.co.galsalia.PackeSave.Service.INetBlocker"); }
		public static INetBlocker asInterface(IBinder binder)
		{
			// A null binder gives null.
			if(binder == null)
				return(null);
			// queryLocalInterface finds the object only in the process that attached it; other
			// processes get a Proxy over the raw binder.
			IInterface iin = binder.queryLocalInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
			if((iin != null) && (iin instanceof INetBlocker))
				return((INetBlocker)iin);
			return(new Proxy(binder));
		}
		@Override public IBinder asBinder() { return(this); }
		
		// Handled only on the service side; the proxy has no counterpart for these calls.
		public abstract void registerCallback2(NetBlockerCallback2 callback);
		public abstract void unregisterCallback2(NetBlockerCallback2 callback);
		public abstract void connectTethering(boolean enabled);
		
		/**
		 * Each call case starts with enforceInterface, which throws SecurityException when the
		 * token does not match, so a parcel meant for another interface never reaches the
		 * implementation. Cases that return a value write the exception header first, because the
		 * proxy reads it with readException before the value.
		 */
		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch(code)
			{
			// INTERFACE_TRANSACTION is the framework's descriptor query and is answered without a
			// token check.
			case INTERFACE_TRANSACTION:
				{
					reply.writeString("jp.co.galsalia.PackeSave.Service.INetBlocker");
					return(true);
				}
			// The callback cases write nothing to reply: the proxy sends registerCallback and
			// unregisterCallback one-way, with no reply parcel to fill.
			case TRANSACTION_registerCallback:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					NetBlockerCallback callback = NetBlockerCallback.Stub.asInterface(data.readStrongBinder());
					registerCallback(callback);
					return(true);
				}
			case TRANSACTION_unregisterCallback:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					NetBlockerCallback callback = NetBlockerCallback.Stub.asInterface(data.readStrongBinder());
					unregisterCallback(callback);
					return(true);
				}
			case TRANSACTION_registerCallback2:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					NetBlockerCallback2 callback = NetBlockerCallback2.Stub.asInterface(data.readStrongBinder());
					registerCallback2(callback);
					return(true);
				}
			case TRANSACTION_unregisterCallback2:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					NetBlockerCallback2 callback = NetBlockerCallback2.Stub.asInterface(data.readStrongBinder());
					unregisterCallback2(callback);
					return(true);
				}
			
			// Reads command, then param. The reply holds the exception header and then the int that
			// setPolicy returns.
			case TRANSACTION_setPolicy:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					int command = data.readInt();
					int param = data.readInt();
					int result = setPolicy(command, param);
					reply.writeNoException();
					reply.writeInt(result);
					return(true);
				}
			case TRANSACTION_getState:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					int serviceState = getState();
					reply.writeNoException();
					reply.writeInt(serviceState);
					return(true);
				}
			case TRANSACTION_getFlags:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					// writeBooleanArray writes the length and then each element, and a null array
					// as -1, which createBooleanArray on the proxy side reads back as null.
					boolean[] flagValues = getFlags();
					reply.writeNoException();
					reply.writeBooleanArray(flagValues);
					return(true);
				}
			case TRANSACTION_getBlockedPackages:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					// writeMap writes each key and value through Parcel.writeValue, so a type it
					// cannot marshal throws here, after the call has already run.
					Map blockedPackages = getBlockedPackages();
					reply.writeNoException();
					reply.writeMap(blockedPackages);
					return(true);
				}
			case TRANSACTION_saveBlockLog:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					// The void cases still write the exception header, since their proxy methods
					// call readException on the reply.
					saveBlockLog();
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_clearBlockLog:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					clearBlockLog();
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_getUidTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					Map properties = getUidTraffic();
					reply.writeNoException();
					reply.writeMap(properties);
					return(true);
				}
			case TRANSACTION_getSystemTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					// Booleans travel as ints: any nonzero value counts as true, and the proxy's
					// getSystemTraffic sends 1 or 0.
					final boolean refreshRequested = (0 != data.readInt());
					Map snapshot = getSystemTraffic(refreshRequested);
					reply.writeNoException();
					reply.writeMap(snapshot);
					return(true);
				}
			case TRANSACTION_clearSystemTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					clearSystemTraffic();
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_saveUidTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					saveUidTraffic();
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_clearUidTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					clearUidTraffic();
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_connectTethering:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					// Same nonzero-is-true rule as getSystemTraffic.
					final boolean enabled = (0 != data.readInt());
					connectTethering(enabled);
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_getTotalTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					Map properties = getTotalTraffic();
					reply.writeNoException();
					reply.writeMap(properties);
					return(true);
				}
			case TRANSACTION_clearTotalTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					clearTotalTraffic();
					reply.writeNoException();
					return(true);
				}
			case TRANSACTION_mergeUidTraffic:
				{
					data.enforceInterface("jp.co.galsalia.PackeSave.Service.INetBlocker");
					mergeUidTraffic();
					reply.writeNoException();
					return(true);
				}
			}
			// Unknown codes go to Binder.onTransact, which handles the framework's own codes such
			// as dump and returns false for the rest.
			return(super.onTransact(code, data, reply, flags));
		}
		public static class Proxy implements INetBlocker
		{
			/**
			 * Every proxy call transacts on this binder; asBinder returns it so the proxy can be
			 * passed on or compared.
			 */
			public IBinder remote;
			public Proxy(IBinder remote) { this.remote = remote; }
			@Override public IBinder asBinder() { return(this.remote); }
			
			/**
			 * Each void call follows one pattern: obtain a send parcel and a reply parcel, write
			 * the token, and transact with noFlags. noFlags is 0, so the call waits for the reply,
			 * and then readException rethrows any exception the service wrote. The finally block
			 * recycles both parcels whether or not the call threw, returning them to the pool.
			 */
			@Override public void mergeUidTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_mergeUidTraffic, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public void saveUidTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_saveUidTraffic, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public void clearUidTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_clearUidTraffic, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			
			@Override public void registerCallback(NetBlockerCallback callback) throws RemoteException
			{
				Parcel send = Parcel.obtain();
				// One-way: transact returns without waiting, so no reply parcel is obtained and no
				// exception from the service reaches the caller. A null callback goes out as a
				// null binder.
				Parcel recv = null;
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					send.writeStrongBinder((callback != null) ? callback.asBinder() : null);
					this.remote.transact(TRANSACTION_registerCallback, send, recv, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Only send is recycled; no reply parcel exists.
					send.recycle();
				}
			}
			@Override public void unregisterCallback(NetBlockerCallback callback) throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = null;
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					send.writeStrongBinder((callback != null) ? callback.asBinder() : null);
					this.remote.transact(TRANSACTION_unregisterCallback, send, recv, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					send.recycle();
				}
			}
			
			@Override public int setPolicy(int command, int param) throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					// command goes before param, the order in which onTransact reads them.
					send.writeInt(command);
					send.writeInt(param);
					this.remote.transact(TRANSACTION_setPolicy, send, recv, noFlags);
					recv.readException();
					// The int is read only after readException, so a service-side exception is
					// rethrown here instead of being read as the result.
					return(recv.readInt());
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public int getState() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_getState, send, recv, noFlags);
					recv.readException();
					return(recv.readInt());
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public boolean[] getFlags() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_getFlags, send, recv, noFlags);
					recv.readException();
					return(recv.createBooleanArray());
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			
			@Override public Map getBlockedPackages() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_getBlockedPackages, send, recv, noFlags);
					recv.readException();
					// readHashMap returns a raw HashMap built with this class loader, so any
					// app-defined key or value type must be loadable by it.
					return(recv.readHashMap(Proxy.class.getClassLoader()));
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public void saveBlockLog() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_saveBlockLog, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public void clearBlockLog() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_clearBlockLog, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public Map getUidTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_getUidTraffic, send, recv, noFlags);
					recv.readException();
					// This is the same raw HashMap read as in getBlockedPackages; each call builds
					// a new map from the reply.
					return(recv.readHashMap(Proxy.class.getClassLoader()));
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public Map getSystemTraffic(boolean refreshRequested) throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					send.writeInt((refreshRequested ? 1 : 0));
					this.remote.transact(TRANSACTION_getSystemTraffic, send, recv, noFlags);
					recv.readException();
					return(recv.readHashMap(Proxy.class.getClassLoader()));
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public void clearSystemTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_clearSystemTraffic, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public Map getTotalTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_getTotalTraffic, send, recv, noFlags);
					recv.readException();
					return(recv.readHashMap(Proxy.class.getClassLoader()));
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
			@Override public void clearTotalTraffic() throws RemoteException
			{
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try
				{
					send.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
					this.remote.transact(TRANSACTION_clearTotalTraffic, send, recv, noFlags);
					recv.readException();
				}
				finally
				{
					recv.recycle();
					send.recycle();
				}
			}
		}
		
		/**
		 * The codes cover FIRST_CALL_TRANSACTION + 0 through + 18 with no gaps and no repeats, but
		 * not in declaration order. FIRST_CALL_TRANSACTION is 1, so registerCallback is 1,
		 * registerCallback2 is 2 and getTotalTraffic is 17. Renumbering any code breaks callers built
		 * against the old numbers.
		 */
		static final int noFlags = 0;
		static final int TRANSACTION_registerCallback	= (FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_unregisterCallback	= (FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_registerCallback2	= (FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_unregisterCallback2= (FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setPolicy			= (FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getState			= (FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getFlags			= (FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getBlockedPackages	= (FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_saveBlockLog				= (FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_clearBlockLog				= (FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getUidTraffic		= (FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getSystemTraffic		= (FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_clearSystemTraffic		= (FIRST_CALL_TRANSACTION + 12);
		/**
		 * The proxy and onTransact name codes only through these constants, so each number is set
		 * in this table alone.
		 */
		static final int TRANSACTION_getTotalTraffic			= (FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_clearTotalTraffic				= (FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_saveUidTraffic			= (FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_clearUidTraffic				= (FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_mergeUidTraffic				= (FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_connectTethering	= (FIRST_CALL_TRANSACTION + 15);
	}
	
	/**
	 * Each method throws RemoteException because, through a Proxy, the call can fail when the
	 * service process dies or the transaction cannot be delivered.
	 */
	void registerCallback(NetBlockerCallback callback) throws RemoteException;
	void unregisterCallback(NetBlockerCallback callback) throws RemoteException;
	
	/**
	 * Returns the service's int result; BootReceiver sends command 200 with param 0 as it stops
	 * the service.
	 */
	int setPolicy(int command, int param) throws RemoteException;
	int getState() throws RemoteException;
	boolean[] getFlags() throws RemoteException;
	
	/**
	 * The Map results are raw; their key and value types come from the service implementation and
	 * must survive Parcel.writeMap and readHashMap.
	 */
	Map getBlockedPackages() throws RemoteException;
	void saveBlockLog() throws RemoteException;
	void clearBlockLog() throws RemoteException;
	Map getUidTraffic() throws RemoteException;
	/**
	 * refreshRequested reaches the implementation unchanged, carried as 1 or 0 on the wire.
	 */
	Map getSystemTraffic(boolean refreshRequested) throws RemoteException;
	void clearSystemTraffic() throws RemoteException;
	Map getTotalTraffic() throws RemoteException;
	void clearTotalTraffic() throws RemoteException;
	/**
	 * saveUidTraffic, clearUidTraffic and mergeUidTraffic take no arguments and return nothing, so
	 * their proxy calls carry only the token.
	 */
	void saveUidTraffic() throws RemoteException;
	void clearUidTraffic() throws RemoteException;
	void mergeUidTraffic() throws RemoteException;
}
