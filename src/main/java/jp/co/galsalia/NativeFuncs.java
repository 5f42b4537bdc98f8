package jp.co.galsalia;

public class NativeFuncs {
	static {
		// Loaded when the class is first initialized, so every native method below is bound before
		// any call.
		System.loadLibrary("PackeSave");
	}

	public static boolean initialized = false;
	public static final Object lock = new Object();

	public static native void init();
	public static native void finish();
	public static synchronized native void finishEPoll(int epollFd);
	public static synchronized native int createEPoll(int tcpFd);
	public static native int waitEPoll(int epollFd);
	public static native int readUidIoBytes();
	public static synchronized native int getUidForUDPPort(int port);
	public static synchronized native int getUidForTCPPort(int port);
	public static native int getUidIoBytes(int categoryFlags,
										   int[] uids,
										   long[] tcp_tx_bytes,
										   long[] tcp_rx_bytes,
										   long[] udp_tx_bytes,
										   long[] udp_rx_bytes);
	public static native int calculateSum(byte data[], int len, int sum);
	public static native String getKeyStr(String pkg);

	/**
	 * Runs init() at most once until shutdown(). Both methods lock the class, so init() and
	 * finish() never run at the same time.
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
