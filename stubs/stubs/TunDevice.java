package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the VPN's TUN device. VpnService.Builder.establish() hands the
 * service one end of a connected pair of UDP sockets on 127.0.0.1: a packet channel on this
 * machine that, like a TUN device, carries one IPv4 packet per read and write, and whose
 * descriptor the native epoll of libPackeSave waits on. A run writes IPv4 packets into the other
 * end with write() and reads the service's replies with read(). Without VPN consent establish()
 * answers null, as Android does. The builder's address and route calls are accepted and its
 * application and bypass calls recorded (the framework's own need Android's libcore and package
 * service); VpnService.protect(DatagramSocket) answers true as Robolectric's protect(Socket)
 * does. Tests enable it with @Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class,
 * TunDevice.Protect.class}).
 */
public class TunDevice {
    public static final List<String> allowedApps = new ArrayList<>();
    public static final List<String> disallowedApps = new ArrayList<>();
    public static volatile boolean bypass;
    static DatagramSocket peer;
    static DatagramChannel tun;
    static ParcelFileDescriptor tunFd;

    public static void write(byte[] packet) throws IOException {
        peer.send(new DatagramPacket(packet, packet.length));
    }

    /** The service's next packet, or null after timeoutMs. */
    public static byte[] read(int timeoutMs) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        peer.setSoTimeout(timeoutMs);
        try {
            peer.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /** True while the service's end is open. */
    public static boolean isUp() {
        return tun != null && tun.isOpen();
    }

    static Object fdOf(String method) {
        try {
            java.lang.reflect.Method m = tun.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(tun);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowedApps.add(packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowedApps.add(packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder allowBypass() {
            bypass = true;
            return builder;
        }

        /** Null without VPN consent, as Android answers; else the service's end of a new pair. */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
                return null;
            }
            InetAddress lo = InetAddress.getLoopbackAddress();
            peer = new DatagramSocket(0, lo);
            tun = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            tun.connect(peer.getLocalSocketAddress());
            peer.connect(tun.getLocalAddress());
            tun.configureBlocking(false);
            tunFd = new ParcelFileDescriptor((FileDescriptor) fdOf("getFD"));
            return tunFd;
        }
    }

    /** The descriptor establish() returns stands for the service's end of the pair. */
    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor pfd;

        @Override
        @Implementation
        protected int getFd() {
            return pfd == tunFd ? (Integer) fdOf("getFDVal") : super.getFd();
        }

        @Override
        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return pfd == tunFd ? (FileDescriptor) fdOf("getFD") : super.getFileDescriptor();
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            if (pfd == tunFd) {
                tun.close();
            }
            super.close();
        }
    }

    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }

        @Resetter
        public static void reset() {
            ShadowVpnService.reset();
        }
    }
}
