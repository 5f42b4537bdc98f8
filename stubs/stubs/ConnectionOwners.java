package stubs;

import android.net.ConnectivityManager;
import android.os.Build;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Stand-in for the OS's connection-owner table:
 * ConnectivityManager.getConnectionOwnerUid answers the uid that a run assigned to the local port
 * of the connection, and -1 (Process.INVALID_UID) for a port nobody owns. Tests enable it with
 * @Config(shadows = ConnectionOwners.class).
 */
@Implements(ConnectivityManager.class)
public class ConnectionOwners extends ShadowConnectivityManager {
    static final Map<Integer, Integer> uidByPort = new ConcurrentHashMap<>();

    public static void assign(int localPort, int uid) {
        uidByPort.put(localPort, uid);
    }

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return uidByPort.getOrDefault(local.getPort(), -1);
    }

    @Resetter
    public static void reset() {
        uidByPort.clear();
        ShadowConnectivityManager.reset();
    }
}
