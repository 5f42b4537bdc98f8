/*
 * Loads the PackeSave native library on first use of the class and exposes its functions for epoll
 * on a tun descriptor, per-UID byte counters, port-to-UID lookup, checksums and per-package key
 * strings, with startup and shutdown bracketing the native init and finish.
 */
package jp.co.galsalia;

public class NativeFuncs {
	static {
		System.loadLibrary("PackeSave");
	}

	public static boolean initialized = false;
	public static final Object lock = new Object();

	public static native void init();
	public static native void finish();
	public static synchronized native void finishEPoll(int tunFd);
	public static synchronized native int createEPoll(int tunFd);
	public static native int waitEPoll(int tunFd);
	public static native int readUidIoBytes();
	public static synchronized native int getUidForUDPPort(int port);
	public static synchronized native int getUidForTCPPort(int port);
	public static native int getUidIoBytes(int max,
										   int[] uids,
										   long[] rx3g,
										   long[] tx3g,
										   long[] rxWifi,
										   long[] txWifi);
	public static native int calculateSum(byte data[], int offset, int length);
	public static native String getKeyStr(String pkg);

	/**
	 * Synchronized on the class, so repeated or concurrent calls run init only once until shutdown
	 * clears the flag.
	 */
	public static synchronized void startup() {
		if (initialized == false) {
			init();
			initialized = true;
		}
	}
	public static synchronized void shutdown() {
		if (initialized == true) {
			finish();
			initialized = false;
		}
	}
}
