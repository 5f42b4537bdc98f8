/*
 * Runs one NIO selector loop that serves every registered TunnelConnection. Other threads queue
 * connections with register, which wakes the selector. Between selects, the loop thread registers
 * the queued connections and attaches each one to its key. It then dispatches ready keys to the
 * connection's read, write or handshake methods. The pending list is the only state shared across
 * threads, and it is guarded by its own monitor.
 */
package app.net;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.Service.TunnelConnection;

public class SelectorThread extends Thread {
    public final Selector selector;
    public final ArrayList<TunnelConnection> pendingChannels = new ArrayList<>();
    /**
     * One buffer is reused for reads from all connections, and only the loop thread touches it.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocate(4096);

    public SelectorThread() throws IOException {
        selector = Selector.open();
    }

    public void register(TunnelConnection channel) {
        synchronized (pendingChannels) {
            pendingChannels.add(channel);
        }
        // Wakes a blocked select so the queued connection joins without waiting out the one-second
        // timeout.
        selector.wakeup();
    }

    /**
     * Only drops connections still waiting in the queue; a connection already registered with the
     * selector is unaffected.
     */
    public void unregister(TunnelConnection channel) {
        synchronized (pendingChannels) {
            for (Iterator<TunnelConnection> it = pendingChannels.iterator(); it.hasNext(); ) {
                final TunnelConnection pChannel = it.next();
                if (pChannel.equals(channel)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void run() {
        boolean isRunning = true;
        while (isRunning) {
            try {
                // The one-second timeout bounds how long an interrupt goes unnoticed. A cancelled
                // key is only logged, but an I/O failure ends the loop after the pending queue is
                // drained once more.
                selector.select(1000);
            } catch (CancelledKeyException e) {
                DebugLog.log(true, this, "selector select failed. e=" + e);
            } catch (IOException e) {
                DebugLog.log(true, this, "selector select failed. e=" + e);
                isRunning = false;
            }
            if (isInterrupted()) {
                isRunning = false;
            }

            // Registration
            synchronized (pendingChannels) {
                while (!pendingChannels.isEmpty()) {
                    TunnelConnection channel = pendingChannels.remove(0);
                    if (channel == null) {
                        continue;
                    }
                    SelectionKey key = channel.register(selector);
                    if (key == null) {
                        DebugLog.log(true, this, "channel join request failed. bypassed");
                        continue;
                    }
                    if (!channel.isKeyValid(key)) {
                        DebugLog.log(true, this, "channel join request failed. key is invalid. bypassed");
                        continue;
                    }
                    // The attachment is how selected keys find their connection later, and keys
                    // without one are skipped.
                    key.attach(channel);
                    // A connection that had a write queued before joining is marked writable
                    // again.
                    if (channel.isWritePending()) {
                        channel.setWritable(true);
                    }
                }
            }
            if (!isRunning) {
                break;
            }
            for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                final SelectionKey selKey = it.next();
                // The selector never clears its selected set, so each key is removed here or it
                // would be handled again in the next round.
                it.remove();

                final TunnelConnection selChannel = (TunnelConnection) selKey.attachment();
                if (selChannel == null) {
                    continue;
                }

                try {
                    if (!selChannel.isKeyValid(selKey)) {
                        selChannel.close();
                        continue;
                    }
                    if (selKey.isReadable()) {
                        ((Buffer) readBuffer).clear();
                        selChannel.read(readBuffer);
                    }
                    if (selKey.isWritable()) {
                        selChannel.write();
                    }
                    if (selKey.isConnectable()) {
                        selChannel.handshake();
                    }
                } catch (CancelledKeyException e) {
                    selChannel.close();
                } catch (ConnectException e) {
                    DebugLog.log(true, this, "channel connect error" + '\n' + e);
                    selChannel.shutdown();
                } catch (IOException e) {
                    DebugLog.log(true, this, "channel i/o error" + '\n' + e);
                    selChannel.close();
                }
            }
        }
    }
}
