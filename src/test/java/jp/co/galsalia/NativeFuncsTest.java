/*
 * Runs the NativeFuncs entry points on the host JVM. The tests cover the startup/shutdown flag,
 * the checksum compared against a Java copy of the same loop, and uid look-up for bound TCP and
 * UDP ports. They also cover the epoll create/wait/finish sequence on a pipe whose descriptor is
 * fetched by reflection. The last test checks that a thread blocked in waitEPoll does not hold up
 * other native calls made at the same time.
 */
package jp.co.galsalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.security.auth.module.UnixSystem;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.Random;
import org.junit.Test;

/** Runs libPackeSave for real; the pipe's fd is read through sun.nio.ch (needs --add-opens). */
public class NativeFuncsTest {
    /**
     * The uid that port look-ups should report for sockets opened by this test process.
     */
    private static final int MY_UID = (int) new UnixSystem().getUid();

    @Test
    public void startupInitializesOnceUntilShutdown() {
        NativeFuncs.startup();
        // A second startup must leave the state unchanged, and shutdown must then clear the flag.
        NativeFuncs.startup();
        assertTrue(NativeFuncs.initialized);
        NativeFuncs.shutdown();
        assertFalse(NativeFuncs.initialized);
    }

    @Test
    public void calculateSumMatchesPacketBuilderLoop() {
        byte[] data = new byte[200];
        new Random(7).nextBytes(data);
        // Length 32 is even, 33 leaves one trailing byte, and 150 is a longer range. Offset 5
        // starts the range on an odd index of the array.
        for (int length : new int[] {32, 33, 150}) {
            assertEquals(javaSum(data, 5, length), NativeFuncs.calculateSum(data, 5, length));
        }
    }

    @Test
    public void tcpPortOwnerIsThisProcessOrMinusOne() throws Exception {
        int freePort;
        // Port 0 lets the system choose a free port. The socket is bound to loopback with a
        // backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(MY_UID, NativeFuncs.getUidForTCPPort(server.getLocalPort()));
            freePort = server.getLocalPort();
        }
        // After the socket closes, the same port has no owner and the look-up must answer -1.
        assertEquals(-1, NativeFuncs.getUidForTCPPort(freePort));
    }

    @Test
    public void udpPortOwnerIsThisProcessOrMinusOne() throws Exception {
        int freePort;
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            assertEquals(MY_UID, NativeFuncs.getUidForUDPPort(socket.getLocalPort()));
            freePort = socket.getLocalPort();
        }
        assertEquals(-1, NativeFuncs.getUidForUDPPort(freePort));
    }

    @Test(timeout = 5000)
    public void epollTimesOutThenSeesDataAndFinishesIdempotently() throws Exception {
        Pipe pipe = Pipe.open();
        try {
            // getFDVal is an internal method of the JDK's pipe channel. Reflection with
            // setAccessible reaches the raw descriptor that the native calls take.
            Method getFdVal = pipe.source().getClass().getMethod("getFDVal");
            getFdVal.setAccessible(true);
            int fd = (Integer) getFdVal.invoke(pipe.source());

            assertEquals(0, NativeFuncs.createEPoll(fd));
            long start = System.nanoTime();
            // With nothing written, the wait must return 0 in under a second, so it times out
            // rather than blocking.
            assertEquals(0, NativeFuncs.waitEPoll(fd));
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
            pipe.sink().write(ByteBuffer.wrap(new byte[] {1}));
            // One written byte makes the pipe readable, and the wait must then report a positive
            // count.
            assertTrue(NativeFuncs.waitEPoll(fd) > 0);

            // Repeated finishes and a finish on -1 must be tolerated. Afterwards, waiting on the
            // descriptor must return a negative value.
            NativeFuncs.finishEPoll(fd);
            NativeFuncs.finishEPoll(fd);
            NativeFuncs.finishEPoll(-1);
            assertTrue(NativeFuncs.waitEPoll(fd) < 0);
        } finally {
            pipe.source().close();
            pipe.sink().close();
        }
    }

    /** The blocker thread waits in a loop; look-ups and shutdown on other threads do not wait for it. */
    @Test(timeout = 5000)
    public void otherCallsRunWhileAThreadWaitsForEvents() throws Exception {
        Pipe pipe = Pipe.open();
        Method getFdVal = pipe.source().getClass().getMethod("getFDVal");
        getFdVal.setAccessible(true);
        int fd = (Integer) getFdVal.invoke(pipe.source());
        assertEquals(0, NativeFuncs.createEPoll(fd));
        Thread waiter = new Thread(() -> {
            // The loop leaves only when waitEPoll goes negative, which the finishEPoll call below
            // brings about.
            while (NativeFuncs.waitEPoll(fd) >= 0) {
            }
        });
        waiter.start();
        // Gives the waiter time to enter the native wait before timing starts.
        Thread.sleep(50);
        long start = System.nanoTime();
        // Ten rounds of look-up, startup and shutdown must take under 500 ms while the waiter is
        // blocked.
        for (int i = 0; i < 10; i++) {
            NativeFuncs.getUidForTCPPort(0);
            NativeFuncs.startup();
            NativeFuncs.shutdown();
        }
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
        // Must come before join; otherwise the waiter never leaves its loop and the test runs into
        // its timeout.
        NativeFuncs.finishEPoll(fd);
        waiter.join();
        pipe.source().close();
        pipe.sink().close();
        assertTrue("took " + elapsedMs + " ms", elapsedMs < 500);
    }

    /** The loop of PacketBuilder.checksumPart for ranges under 32 bytes. */
    private static int javaSum(byte[] data, int offset, int length) {
        int sum = 0;
        for (; length > 1; offset += 2, length -= 2) {
            // Each byte pair forms a big-endian 16-bit word. The masks 0xFF00 and 0xFF remove the
            // sign extension of Java bytes.
            sum += ((data[offset]) << 8 & 0xFF00) | (data[offset + 1] & 0xFF);
            // A carry out of the low 16 bits is folded back in. For example, 0x1FFFE becomes
            // 0xFFFE + 1 = 0xFFFF. Since two 16-bit values sum to at most 0x1FFFE, the carry is
            // never more than 1.
            if ((sum & 0xFFFF0000) > 0) {
                sum = (sum & 0xFFFF) + 1;
            }
        }
        // An odd trailing byte is used as the high byte of a word whose low byte is zero.
        if (length > 0) {
            sum += ((data[offset]) << 8 & 0xFF00);
            if ((sum & 0xFFFF0000) > 0) {
                sum = (sum & 0xFFFF) + 1;
            }
        }
        // Returns the ones' complement of the folded sum, kept to 16 bits.
        return ~sum & 0xFFFF;
    }
}
