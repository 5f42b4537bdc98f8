/*
 * Tests the VPN blocking service end to end through its binder `INetBlocker`, the way the main
 * activity would bind it. Test code writes raw IPv4 packets into a shadow TUN device and reads the
 * service's replies back out of it. The helpers here build IPv4, TCP and UDP packets by hand and
 * read flags, sequence numbers and payloads at fixed header offsets. The connection-owner shadow
 * maps each source port to an app uid, which is how the service decides whether a flow belongs to
 * the passed or the blocked app. The tests cover policy calls and states, relaying, blocking and
 * logging, window handling, SIP size limits, callbacks, traffic counters, scheduled resumes,
 * receivers and the boot and background jobs.
 */
package jp.co.galsalia.PackeSave.Service;

import jp.co.galsalia.PackeSave.AppTestRunner;
import jp.co.galsalia.PackeSave.PassList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import app.daldelin.BlockLogStore;
import app.daldelin.TrafficStatsStore;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Receiver.BootReceiver;
import stubs.ConnectionOwners;
import stubs.TunDevice;

/**
 * The blocking service created and bound as the main activity does, with the TUN device and the
 * connection-owner table from stubs/. Apps write IPv4 packets into the TUN; servers run on
 * 127.0.0.1.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class,
        ConnectionOwners.class})
public class BlockingServiceTest {
    // The uids of the two installed apps. Only PASSED is on the pass list that `setUp` writes.
    static final int PASSED = 10123, BLOCKED = 10124;
    // TUN_IP is the phone-side address every built packet uses as its source. LOOPBACK is where
    // the test servers listen. REMOTE is used only as the destination of the blocked flow, so it
    // must appear in the block log.
    static final byte[] TUN_IP = {10, (byte) 254, 0, 1}, LOOPBACK = {127, 0, 0, 1},
            REMOTE = {(byte) 192, 0, 2, 1};
    // Static and bumped on every use, so no two flows in one run share a phone-side port.
    static int nextPort = 41000;

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<NetBlockerService> controller;
    NetBlockerService svc;
    INetBlocker blocker;

    @Before
    public void setUp() {
        // With a null prepare result the platform reports consent as already given. Tests that
        // need consent missing set an intent instead.
        ShadowVpnService.setPrepareResult(null); // VPN consent given
        // Earlier test classes' applications leave PassList's static receiver and listeners.
        PassList.packageListeners.clear();
        PassList.packageReceiver = null;
        // Each pair is a package name and its uid as text. Both apps request INTERNET, and they
        // are installed before the service is created.
        for (String[] p : new String[][] {{"com.example.passed", "" + PASSED},
                {"com.example.blocked", "" + BLOCKED}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p[0];
            info.requestedPermissions = new String[] {"android.permission.INTERNET"};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = p[0];
            info.applicationInfo.uid = Integer.parseInt(p[1]);
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Version 5 layout with a single entry: the passed app, destination port 0 and a pattern
        // that matches any screen state. BLOCKED is not listed.
        app.getSharedPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE).edit()
                .putInt("_passlist_version", 5).putInt("_size", 1)
                .putString("_package_0", "com.example.passed").putInt("_dport_0", 0)
                .putInt("_prog_0", PASSED).putString("_perttern_0", "\t_SCR_ANY_\t").commit();
        // Mobile data with the screen on is not passed, so blocking is active.
        settings().edit().putBoolean("_pass_3g_screenon_switch", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller == null) {
            return;
        }
        // Only states 2 and 10 get the stop call. The first test shows that a second stop call in
        // state 3 returns -10000 instead of 0.
        if (NetBlockerService.serviceState == 2 || NetBlockerService.serviceState == 10) {
            svc.binder.setPolicy(101, 0);
        }
        controller.destroy();
    }

    SharedPreferences settings() {
        return app.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
    }

    SharedPreferences common() {
        return app.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
    }

    /** Creates the service and binds it as MainActivityInternal does. */
    INetBlocker bind() {
        // `create` runs the service's `onCreate`. Tests that seed stored state before calling
        // `bind`, such as the restored-pause test, rely on this.
        controller = Robolectric.buildService(NetBlockerService.class).create();
        svc = controller.get();
        // Makes `bindService` for this component hand back this very service's binder, so the
        // connection below talks to the service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetBlockerService.class), svc.onBind(null));
        // Goes through the same start-and-bind call the app uses, and keeps the binder as an
        // `INetBlocker` interface once connected.
        NetBlockerService.startAndBind(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                blocker = INetBlocker.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // The connection callback is delivered through the main looper. Without this idle,
        // `blocker` would still be unset when it is returned.
        idle();
        return blocker;
    }

    INetBlocker start() throws Exception {
        bind();
        // Policy 100 returns 0 at once, but the service reaches state 2 asynchronously, hence the
        // wait.
        assertEquals(0, blocker.setPolicy(100, 0));
        await(() -> NetBlockerService.serviceState == 2);
        return blocker;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, about 5 s in all. The final assertion checks the
        // condition once more, so a timeout fails the test rather than passing silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static byte[] ip(int proto, byte[] src, byte[] dst, byte[] body) {
        // The header is 20 bytes: version 4 with a five-word header, total length, zero
        // identification and fragment fields, TTL 64, protocol, a checksum left zero, then the
        // source and destination.
        ByteBuffer b = ByteBuffer.allocate(20 + body.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + body.length)).putInt(0)
                .put((byte) 64).put((byte) proto).putShort((short) 0).put(src).put(dst).put(body);
        return b.array();
    }

    static byte[] tcp(int srcPort, byte[] dst, int dstPort, long seq, long ack, int flags,
            String data) {
        byte[] payload = data.getBytes(StandardCharsets.US_ASCII);
        // The TCP header has no options, so the data offset is 5 words (0x50). It carries the
        // flags, a 65535-byte window, zero checksum and urgent fields, then the ASCII payload.
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
        b.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(payload);
        // Every TCP packet is sent from TUN_IP; callers choose only the destination.
        return ip(6, TUN_IP, dst, b.array());
    }

    static byte[] window(byte[] tcpPacket, int size) {
        // Offset 34 is the window field: 20 bytes of IPv4 header plus 14 into the TCP header.
        // Changes the packet in place and returns it for chaining.
        ByteBuffer.wrap(tcpPacket).putShort(34, (short) size);
        return tcpPacket;
    }

    static byte[] udp(int srcPort, int dstPort, String data) {
        byte[] payload = data.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length))
                .putShort((short) 0).put(payload);
        return ip(17, TUN_IP, LOOPBACK, b.array());
    }

    static int flags(byte[] p) {
        // Byte 33 is the TCP flags byte, 20 + 13. The mask keeps the six low bits, so 0x12 is
        // SYN+ACK, 0x14 is RST+ACK and 0x18 is PSH+ACK.
        return p[33] & 0x3f;
    }

    static long seq(byte[] p, int at) {
        // Reads an unsigned 32-bit value: offset 24 is the sequence number and offset 28 the
        // acknowledgement number. Masking to a long keeps values above 2^31 positive.
        return ByteBuffer.wrap(p).getInt(at) & 0xffffffffL;
    }

    static String tcpPayload(byte[] p) {
        // The high nibble of byte 32 is the data offset in words, and shifting the masked byte
        // right by 2 turns it into bytes. For 0x50, 0x50 >> 2 = 20, so the payload starts at 20 +
        // 20 = 40.
        int off = 20 + ((p[32] & 0xf0) >> 2);
        return new String(p, off, p.length - off, StandardCharsets.US_ASCII);
    }

    /** The next TCP packet to srcPort whose flags include want, skipping others. */
    static byte[] readTcp(int port, int want) throws Exception {
        for (byte[] p; (p = TunDevice.read(5000)) != null; ) {
            // Accepts only TCP (protocol 6) whose destination port, at offset 22, is the phone's
            // port, and whose flags include every bit of want. Other packets are dropped. The
            // method returns null after a 5 s read with nothing arriving.
            if (p[9] == 6 && ByteBuffer.wrap(p).getShort(22) == (short) port
                    && (flags(p) & want) == want) {
                return p;
            }
        }
        return null;
    }

    /** A passed app's connection to an echo server on 127.0.0.1: handshake and "hello" back. */
    long[] relayHello(int port, ServerSocket server) throws Exception {
        // The echo server reads exactly five bytes, however they are split across reads, and
        // writes them back.
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[5];
                for (int n = 0; n < 5; ) {
                    n += in.read(buf, n, 5 - n);
                }
                out.write(buf);
                // The last read blocks until the relay closes the connection or sends more, so the
                // server end stays open while the test reads the echo.
                s.getInputStream().read();
            } catch (Exception e) {
                // the test's own reads report the failure
            }
        });
        // Daemon, so a server thread still waiting on `accept` cannot keep the JVM alive after a
        // failed test.
        echo.setDaemon(true);
        echo.start();
        // The port-to-uid mapping has to exist before the SYN, because the service looks up the
        // owner when the flow starts.
        ConnectionOwners.assign(port, PASSED);
        int sport = server.getLocalPort();
        // SYN with sequence number 1000 to the echo server's port on loopback.
        TunDevice.write(tcp(port, LOOPBACK, sport, 1000, 0, 0x02, ""));
        byte[] synAck = readTcp(port, 0x12);
        assertNotNull(synAck);
        // The SYN uses one sequence number, so the SYN+ACK must acknowledge 1001.
        assertEquals(1001, seq(synAck, 28));
        // The phone's next acknowledgement is the service's initial sequence number plus one for
        // its SYN.
        long serverSeq = seq(synAck, 24) + 1;
        TunDevice.write(tcp(port, LOOPBACK, sport, 1001, serverSeq, 0x10, ""));
        // A pure ACK completes the handshake, then PSH+ACK sends "hello" from the same sequence
        // number 1001, since the ACK carried no data.
        TunDevice.write(tcp(port, LOOPBACK, sport, 1001, serverSeq, 0x18, "hello"));
        byte[] data = readTcp(port, 0x18);
        assertNotNull(data);
        assertEquals("hello", tcpPayload(data));
        // The echo comes back as if from the loopback server: source bytes 12 to 16 hold LOOPBACK
        // and destination bytes 16 to 20 hold TUN_IP.
        assertArrayEquals(LOOPBACK, Arrays.copyOfRange(data, 12, 16));
        assertArrayEquals(TUN_IP, Arrays.copyOfRange(data, 16, 20));
        // The next sequence numbers after the exchange: the phone's is 1001 + 5 = 1006, and the
        // service's is serverSeq + 5 for the five echoed bytes. The closing test sends its FIN
        // with these.
        return new long[] {1006, serverSeq + 5};
    }

    String notificationText(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Returns null when no notification with that id is posted. The tests use this to check
        // that 10001 has been removed.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test(timeout = 30000)
    public void startsAndStopsThroughTheBinderWithConsent() throws Exception {
        start();
        // After start the TUN interface is up.
        assertTrue(TunDevice.isUp());
        // The foreground notification follows the state at the next network refresh.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals(app.getString(R.string.status_running_3g_screen_on), notificationText(10000));

        // Policy 101 returns 0 and moves the service to state 3 with the TUN down. Repeating it in
        // that state returns -10000.
        assertEquals(0, blocker.setPolicy(101, 0));
        assertEquals(3, blocker.getState());
        assertFalse(TunDevice.isUp());
        assertEquals(-10000, blocker.setPolicy(101, 0));

        // From here the platform reports that consent is needed.
        ShadowVpnService.setPrepareResult(new Intent());
        blocker.setPolicy(103, 0);
        // With consent missing, policy 103 moves the state to 999. Policy 100 then returns -10002
        // and the state stays 999.
        assertEquals(999, blocker.getState());
        assertEquals(-10002, blocker.setPolicy(100, 0));
        assertEquals(999, blocker.getState());
    }

    @Test(timeout = 30000)
    public void relaysPassedAppsAndRefusesAndLogsBlockedOnes() throws Exception {
        start();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The passed app's flow is relayed first, so the refusal below happens while relaying
            // works.
            relayHello(nextPort++, server);
        }

        int port = nextPort++;
        // The blocked app opens a flow to port 80 on REMOTE, with initial sequence number 5000.
        ConnectionOwners.assign(port, BLOCKED);
        TunDevice.write(tcp(port, REMOTE, 80, 5000, 0, 0x02, ""));
        byte[] rst = readTcp(port, 0x14);
        assertNotNull(rst);
        // The refusal acknowledges the SYN, so its acknowledgement number is 5000 + 1.
        assertEquals(5001, seq(rst, 28));
        // Summing the header's ten 16-bit words and folding the carry gives 0xffff when the
        // checksum the service wrote is right. A header left with a zero checksum would not pass.
        int sum = 0; // the IPv4 header's one's-complement sum verifies
        for (int i = 0; i < 20; i += 2) {
            sum += ByteBuffer.wrap(rst).getShort(i) & 0xffff;
        }
        assertEquals(0xffff, (sum & 0xffff) + (sum >> 16));
        // The refusal is logged under the blocked uid and destination port 80, with one block and
        // REMOTE as the first address in its history.
        BlockLogStore.UidStats stats = ((BlockLogStore) blocker.getBlockedPackages()).get(BLOCKED);
        assertEquals(1, stats.get(80).blocked);
        assertArrayEquals(REMOTE, stats.get(80).ipHistory.getFirst());

        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = nextPort++;
            ConnectionOwners.assign(port, PASSED);
            // A passed app's UDP datagram must reach the loopback echo socket unchanged.
            TunDevice.write(udp(port, echo.getLocalPort(), "ping"));
            DatagramPacket got = new DatagramPacket(new byte[100], 100);
            echo.setSoTimeout(5000);
            echo.receive(got);
            assertEquals("ping", new String(got.getData(), 0, got.getLength(), StandardCharsets.US_ASCII));
            echo.send(new DatagramPacket("pong".getBytes(StandardCharsets.US_ASCII), 4, got.getSocketAddress()));
            // The echo's reply comes back through the TUN as UDP (protocol 17).
            byte[] reply = TunDevice.read(5000);
            assertNotNull(reply);
            assertEquals(17, reply[9]);
            ByteBuffer r = ByteBuffer.wrap(reply);
            // The reply's ports are swapped: the source at offset 20 is the echo's port and the
            // destination at 22 is the phone's. The payload starts at 28, after 20 bytes of IPv4
            // header and 8 of UDP.
            assertEquals(echo.getLocalPort(), r.getShort(20) & 0xffff);
            assertEquals(port, r.getShort(22) & 0xffff);
            assertEquals("pong", new String(reply, 28, reply.length - 28, StandardCharsets.US_ASCII));
        }
    }

    /** Server data is relayed up to the phone's window, then waits for the phone's next ACK. */
    @Test(timeout = 30000)
    public void serverDataFillsThePhonesWindowBeforeItsNextAck() throws Exception {
        start();
        int port = nextPort++;
        ConnectionOwners.assign(port, PASSED);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int sport = server.getLocalPort();
            // Both the SYN and the handshake ACK advertise a 6000-byte window, large enough for
            // the whole write below.
            TunDevice.write(window(tcp(port, LOOPBACK, sport, 1000, 0, 0x02, ""), 6000));
            long serverSeq = seq(readTcp(port, 0x12), 24) + 1;
            TunDevice.write(window(tcp(port, LOOPBACK, sport, 1001, serverSeq, 0x10, ""), 6000));
            try (Socket s = server.accept()) {
                Thread.sleep(200);
                // The server sends 6000 bytes, and the test never acknowledges them.
                s.getOutputStream().write(new byte[6000]);
                int got = 0;
                // Payload lengths are summed across PSH+ACK segments until 6000 bytes have arrived
                // or a read times out. All 6000 arriving without an ACK shows the service used the
                // full advertised window.
                for (byte[] p; got < 6000 && (p = readTcp(port, 0x18)) != null; ) {
                    got += tcpPayload(p).length();
                }
                assertEquals(6000, got);
            }
        }
    }

    /** A SIP message whose address rewrite passes the 1500-byte buffer goes out as it was. */
    @Test(timeout = 30000)
    public void aSipMessageTooLongOnceRewrittenIsSentUnchanged() throws Exception {
        start();
        StringBuilder sip = new StringBuilder("INVITE sip:a@example.com SIP/2.0\r\n");
        // Each appended Via line names TUN_IP, and appending stops at the first length of 1440 or
        // more. That length plus 28 header bytes already comes close to 1500, so rewriting the
        // addresses would push the message past the buffer.
        while (sip.length() < 1440) {
            sip.append("Via: SIP/2.0/UDP 10.254.0.1:9\r\n");
        }
        int sdk = Build.VERSION.SDK_INT;
        // SIP is rewritten up to API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try (DatagramSocket server = new DatagramSocket(5060, InetAddress.getLoopbackAddress())) {
            TunDevice.write(udp(9, 5060, sip.toString()));
            DatagramPacket got = new DatagramPacket(new byte[2000], 2000);
            server.setSoTimeout(5000);
            server.receive(got);
            // The receive buffer is 2000 bytes, so a longer rewritten message would not be cut
            // short. An equal length means the message went out as written.
            assertEquals(sip.length(), got.getLength());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** A block log callback that a client in another process registers is called. */
    @Test(timeout = 30000)
    public void aBlockLogCallbackRegisteredThroughTheBinderIsCalled() throws Exception {
        bind();
        int[] got = new int[1];
        NetBlockerCallback2.Stub callback = new NetBlockerCallback2.Stub() {
            @Override
            public void onDualStatusChanged(int uid, int state) {
                got[0] = uid;
            }
        };
        // A raw parcel with the interface token and the callback binder, sent through `transact`
        // with `FLAG_ONEWAY`, reaches the service the way a proxy in another process would call
        // it.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("jp.co.galsalia.PackeSave.Service.INetBlocker");
        data.writeStrongBinder(callback);
        svc.onBind(null).transact(INetBlocker.Stub.TRANSACTION_registerCallback2, data, null,
                IBinder.FLAG_ONEWAY);
        // Logging the negated uid of the blocked app makes the callback receive the positive uid,
        // and the assertion runs right after, without idling.
        svc.putBlockLog(-BLOCKED);
        assertEquals(BLOCKED, got[0]);
    }

    /** TCP options as the blocker loop parses them, and as a reply writes them back. */
    @Test
    public void tcpOptionsAreReadAndWrittenWhole() {
        // Eight option bytes. A reply that writes them back gets a header of 20 + 8 = 28 bytes,
        // with the bytes unchanged from offset 20.
        byte[] mssAndScale = {2, 4, 5, (byte) 0xb4, 1, 3, 3, 7};
        TcpSegment reply = new TcpSegment(false);
        reply.writeOptions(receivedSyn(mssAndScale).getOptions());
        assertEquals(28, reply.getHeaderLength());
        byte[] written = new byte[8];
        reply.header.get(20, written);
        assertArrayEquals(mssAndScale, written);
        // Not parsed yet, as in a copy.
        reply.writeOptions(new TcpSegment(receivedSyn(mssAndScale)).getOptions());
        assertEquals(28, reply.getHeaderLength());
        // A SACK block, then timestamps.
        byte[] sackAndStamps = {1, 1, 5, 10, 0, 0, 0, 1, 0, 0, 0, 2, 8, 10, 0, 0, 0, 42, 0, 0, 0, 0, 0, 0};
        // Options that come before the timestamp do not stop it from being found; the timestamp
        // read is 42.
        assertEquals(42, receivedSyn(sackAndStamps).getOptions().getTimestamp());

        // 4 << 20 is 4194304, which does not fit the 16-bit window field, so the written window is
        // capped at 0xffff, 65535.
        reply.setWindowSize(4 << 20);
        assertEquals(0xffff, reply.getWindowSize());
    }

    static TcpSegment receivedSyn(byte[] options) {
        ByteBuffer b = ByteBuffer.allocate(20 + options.length);
        // Twelve zero bytes cover the ports and the sequence and acknowledgement numbers. The next
        // byte is the header length shifted left 2, which places length/4 in the high nibble: 28
        // << 2 = 112 = 0x70, seven words. Then come the SYN flag, the window and zeros. The flip
        // readies the buffer for parsing from position 0.
        b.putLong(0).putInt(0).put((byte) ((20 + options.length) << 2)).put((byte) 0x02)
                .putShort((short) 65535).putInt(0).put(options).flip();
        TcpSegment seg = new TcpSegment(true);
        seg.parse(b);
        return seg;
    }

    @Test(timeout = 30000)
    public void countsTheBytesOfAClosedConnection() throws Exception {
        start();
        int port = nextPort++;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long[] seqs = relayHello(port, server);
            // FIN+ACK sent at the sequence numbers `relayHello` returned. The service has to
            // answer with its own FIN before the server socket is closed.
            TunDevice.write(tcp(port, LOOPBACK, server.getLocalPort(), seqs[0], seqs[1], 0x11, ""));
            assertNotNull(readTcp(port, 0x01));
        }
        // The counters for the closed flow are stored asynchronously, so the test waits for the
        // entry to appear.
        await(() -> svc.uidTrafficDb.get(PASSED) != null);
        TrafficStatsStore.TrafficCounters c = svc.uidTrafficDb.get(PASSED);
        // Five bytes were read and five written, the "hello" each way, and both are counted under
        // the `3g` fields.
        assertEquals(5, c.read3g);
        assertEquals(5, c.write3g);
    }

    @Test(timeout = 30000)
    public void policiesPauseResumeReloadAndStopTheService() throws Exception {
        start();
        long before = System.currentTimeMillis();
        // Policy 300 with 600 returns 0, moves the service to state 10 and brings the TUN down. It
        // also sets an alarm for 600 s ahead, checked to within about one second on either side.
        assertEquals(0, blocker.setPolicy(300, 600));
        assertEquals(10, blocker.getState());
        assertFalse(TunDevice.isUp());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 599000 && at <= System.currentTimeMillis() + 601000);

        // The service is started with an `ALARM` extra of 100 and returns to state 2.
        svc.onStartCommand(new Intent().putExtra("ALARM", 100), 0, 1);
        await(() -> NetBlockerService.serviceState == 2);
        // Adds the blocked app as a second entry, so that a reload can be seen as a change in the
        // filter's size.
        app.getSharedPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE).edit()
                .putInt("_size", 2).putString("_package_1", "com.example.blocked")
                .putInt("_dport_1", 0).putInt("_prog_1", BLOCKED)
                .putString("_perttern_1", "\t_SCR_ANY_\t").commit();
        // The current thread is kept so the wait below can tell it from the replacement.
        Thread before102 = svc.blockerThread;
        assertEquals(0, blocker.setPolicy(102, 0));
        assertEquals(2, svc.appFilter.size());
        // The changed list rebuilds the tunnel on a new blocker thread.
        await(() -> svc.blockerThread != before102 && svc.blockerThread != null && TunDevice.isUp());
        // With `_vpn_disconnect_notification` on, notification 10001 can be shown. Policy 500 then
        // removes it.
        common().edit().putBoolean("_vpn_disconnect_notification", true).commit();
        svc.controller.showVpnNotification();
        assertNotNull(notificationText(10001));
        assertEquals(0, blocker.setPolicy(500, 0));
        assertNull(notificationText(10001));
        // A policy number the service does not handle returns -10001.
        assertEquals(-10001, blocker.setPolicy(12345, 0));

        // Policy 200 with 1 moves the service to state 1, brings the TUN down and makes the
        // service stop itself.
        assertEquals(0, blocker.setPolicy(200, 1));
        assertEquals(1, blocker.getState());
        assertFalse(TunDevice.isUp());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test(timeout = 30000)
    public void aFailedResumeAfterAPauseIsNotReportedAsRunning() throws Exception {
        start();
        blocker.setPolicy(300, 600);
        // Consent is revoked while the service waits in state 10, before the alarm start runs.
        ShadowVpnService.setPrepareResult(new Intent());
        svc.onStartCommand(new Intent().putExtra("ALARM", 100), 0, 1);
        // When the start fails, the reported state is 999 and not 2.
        assertEquals(999, blocker.getState());
    }

    @Test(timeout = 30000)
    public void aPauseRestoredOnCreateKeepsItsLength() {
        long now = System.currentTimeMillis();
        // The stored resume time is 420500 ms ahead, together with the flag that the service had
        // been started.
        common().edit().putBoolean("START_SERVICE", true).putLong("_resume_time", now + 420500).commit();
        bind();
        // `onCreate`, run inside `bind`, picks the stored pause back up: the state is 10 without
        // any policy call.
        assertEquals(10, NetBlockerService.serviceState);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        // The rescheduled alarm keeps the remaining 420.5 s, checked between 419 s after `now` and
        // 421 s after the check.
        assertTrue(at >= now + 419000 && at <= System.currentTimeMillis() + 421000);
    }

    @Test(timeout = 30000)
    public void midnightBlockRefusesEveryFlowButTheAppsOwn() throws Exception {
        Calendar c = Calendar.getInstance();
        // Times are stored as hour × 100 + minute. Adding 2300 modulo 2400 gives one hour before
        // now, and adding 100 gives one hour after. At 00:30, for example, the window is 2330 to
        // 130, crossing midnight.
        int hhmm = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
        settings().edit().putBoolean("_block_midnight", true)
                .putInt("_midnight_start", (hhmm + 2300) % 2400)
                .putInt("_midnight_end", (hhmm + 100) % 2400).commit();
        // Cleared so the list holds only what this start adds.
        TunDevice.disallowedApps.clear();
        start();
        assertTrue(svc.isMidnightBlocking());
        // During the window the only app excluded from the VPN is this app itself.
        assertEquals(Collections.singletonList(app.getPackageName()), TunDevice.disallowedApps);

        int port = nextPort++;
        ConnectionOwners.assign(port, PASSED);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TunDevice.write(tcp(port, LOOPBACK, server.getLocalPort(), 7000, 0, 0x02, ""));
            // Even the passed app's flow is answered with RST+ACK.
            assertNotNull(readTcp(port, 0x14));
        }
        // The refusal is not written to the block log for the passed uid.
        assertNull(((BlockLogStore) blocker.getBlockedPackages()).get(PASSED));
    }

    @Test(timeout = 30000)
    public void screenOffAppliesAtOnceWhileRunning() throws Exception {
        start();
        android.view.Display display =
                ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
        // The display state is set to off before the broadcast, so whatever reads the display
        // agrees with the broadcast.
        shadowOf(display).setState(android.view.Display.STATE_OFF);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(svc.screenOff);
    }

    @Test(timeout = 30000)
    public void receiversStartAtScreenOffWarnOnRevokeAndFollowTethering() throws Exception {
        // With `_start_packesave_at_screen_off` on and nothing started yet, the service sits in
        // state 1 until the screen goes off.
        common().edit().putBoolean("_start_packesave_at_screen_off", true)
                .putBoolean("_vpn_disconnect_notification", true).commit();
        // Starts from no bypass so that tethering can be seen switching it on.
        TunDevice.bypass = false;
        bind();
        assertEquals(1, blocker.getState());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen-off starts blocking, and `START_SERVICE` is stored as true once it has.
        await(() -> NetBlockerService.serviceState == 2);
        await(() -> common().getBoolean("START_SERVICE", false));

        ArrayList<String> active = new ArrayList<>(Collections.singletonList("rndis0"));
        // Reporting an active tethering interface sets `tetheringActive`. The service then
        // rebuilds until the bypass is on, the state is 2 and the TUN is up again.
        app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("activeArray", active));
        idle();
        assertTrue(svc.tetheringActive);
        await(() -> TunDevice.bypass && NetBlockerService.serviceState == 2 && TunDevice.isUp());

        // Revocation moves the service to state 999, posts the warning notification 10001 and
        // clears `START_SERVICE`.
        svc.onRevoke();
        assertEquals(999, blocker.getState());
        assertEquals(app.getString(R.string.vpn_warning_notify_text), notificationText(10001));
        assertFalse(common().getBoolean("START_SERVICE", true));
    }

    @Test(timeout = 30000)
    public void bootSchedulesTheJobThatStartsBindsAndStopsTheService() {
        // Boot schedules job 1001 and stores `_on_boot` as true.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1001, js.getAllPendingJobs().get(0).getId());
        assertTrue(common().getBoolean("_on_boot", false));

        bind();
        BootReceiver.StartServiceJob job =
                Robolectric.buildService(BootReceiver.StartServiceJob.class).create().get();
        // `onStartJob` returns true. When it has run, the service is in state 1 and has stopped
        // itself, no jobs are pending and the receiver's static binder is cleared.
        assertTrue(job.onStartJob(null));
        idle();
        assertEquals(1, NetBlockerService.serviceState);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertTrue(js.getAllPendingJobs().isEmpty());
        assertNull(BootReceiver.netBlocker);
    }

    /** Each run of the background job ends at its first network event and leaves nothing behind. */
    @Test
    public void backgroundJobRunsLeaveNoNetworkCallbackOrExtraReceiver() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ArrayList<Integer> receivers = new ArrayList<>();
        for (int run = 0; run < 2; run++) {
            // Each run creates a new job service and starts its job.
            assertTrue(Robolectric.buildService(BackgroundJobService.class).create().get()
                    .onStartJob(null));
            // The registered receiver count is taken after each run. Equal counts after both runs
            // show that a run leaves no extra receiver behind.
            receivers.add(shadowOf(app).getRegisteredReceivers().size());
            // Iterates over a copy because each callback is unregistered during `onAvailable`,
            // which would change the list while it is being iterated.
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                cb.onAvailable(null);
            }
            // After its first network event the run has removed every network callback it
            // registered.
            assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        }
        assertEquals(receivers.get(0), receivers.get(1));
    }
}
