package jp.co.galsalia.PackeSave.Service;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Arrays;

import app.daldelin.DebugLog;
import app.daldelin.TrafficStatsStore;
import app.net.PacketBuilder;
import jp.co.galsalia.PackeSave.PassList;

/**
 * Base for one proxied flow between the tunnel and a remote server. Subclasses supply
 * registration, handshake, read and write. This class holds the key, channel, deadline and traffic
 * counters; the counters are merged into the service statistics when the connection ends.
 */
public abstract class TunnelConnection
{
    // Connection with the remote server
    public AbstractSelectableChannel channel = null;
    /**
     * Volatile because setWritable and the key helpers read it without holding the lock used by
     * close and shutdown.
     */
    public volatile SelectionKey key = null;

    public boolean writePending = false;
    public boolean established = false;
    public InetSocketAddress remoteAddress = null;
    public long deadline = 0;
    public final NetBlockerService service;
    // traffic accounting
    public final boolean outbound;
    public long primaryBytes;
    public long primaryCount;
    public long secondaryBytes;
    public long secondaryCount;
    public final int uid;

    public boolean statsDirty = false;

    public final boolean clientProcess;

    public TunnelConnection(NetBlockerService service, int uid, byte [] dest, int destPort, boolean outbound, boolean clientProcess)
    {
        this.uid = uid;
        try
        {
            // An address array of illegal length only logs; remoteAddress stays null and
            // construction continues.
            this.remoteAddress = new InetSocketAddress(Inet4Address.getByAddress(dest), destPort);
        }
        catch (UnknownHostException e)
        {
            DebugLog.log(true,this,"socket Connection failed. server=" + Arrays.toString(dest) + ":" + destPort);
        }
        this.service = service;
        this.outbound = outbound;
        primaryBytes = 0;
        primaryCount = 0;
        secondaryBytes = 0;
        secondaryCount = 0;
        statsDirty = false;
        this.clientProcess = clientProcess;
    }

    // Register the connection with the selector
    public abstract SelectionKey register(Selector selector);

    // Perform initial connection setup
    public abstract void handshake() throws IOException;

    // Read data from the server and send it to the phone
    public abstract void read(ByteBuffer buffer) throws IOException;

    // Write buffered data from the phone to the server
    public abstract void write() throws IOException;


    // Swaps the source and destination addresses of the IP header
    public void swapAddresses(PacketBuilder packetHeader) {
        // The source is copied before it is overwritten; otherwise both fields would end up
        // holding the destination.
        byte [] temp = packetHeader.getSourceAddress().clone();
        packetHeader.setSourceAddress(packetHeader.getDestAddress().clone());
        packetHeader.setDestAddress(temp);
    }

    /**
     * Adds the given number of bytes read from the server to traffic accounting:
     * primary bytes are credited if the connection is outbound,
     * secondary bytes are credited otherwise.
     * @param bytes number of bytes to credit
     */
    public void addBytes(long bytes) {
        if (outbound)
            primaryBytes += bytes;
        else
            secondaryBytes += bytes;
        // flushStats does nothing while this flag is false.
        statsDirty = true;
    }

    /**
     * Adds the given number of bytes written to the server to traffic accounting:
     * primary counters are credited if the connection is outbound,
     * secondary counters are credited otherwise.
     * @param count number of bytes to credit
     */
    public void addCount(long count) {
        if (outbound)
            primaryCount += count;
        else
            secondaryCount += count;
        statsDirty = true;
    }

    /**
     * Closes this connection's socket and cancels its key.
     * Previously returned keys become invalid.
     */
    public synchronized void close() {
        // The key is cancelled before the channel is closed. Counters are flushed only for
        // established connections, so a flow whose handshake never finished adds nothing to the
        // statistics.
        if (key != null) {
            key.cancel();
            key = null;
        }
        if (channel != null) {
            // Close channel
            try {
                channel.close();
            } catch (IOException e) {
                DebugLog.log(true,this,"Channel close error e=" + e);
            }
            channel = null;
        }
        if( established == true ) {
            flushStats();
        }
        established = false;
    }


    /**
     * The selection key for this connection.
     * The return value may be null or returned key may become invalid during use.
     * @return The selection key, or null if there is none
     */
    public SelectionKey getValidKey() {
        // A cancelled key also yields null, so callers need only a null check. The key can still
        // be cancelled by another thread after it is returned.
        if( (key != null) && isKeyValid(key) )return key;
        return null;
    }

    /**
     * Checks if the connection has things to write out.
     * @return true if the connection has things to write out
     */
    public boolean isWritePending() {
        return writePending;
    }

    /**
     * Midnight blocking denies everything, including client-process connections. Otherwise a
     * client process passes at once, and a missing pass list denies.
     */
    public boolean checkPass(boolean outbound, int destPort, int srcPort, byte[] sourceIP, byte[] destIP)
    {
        boolean clientProcess = this.clientProcess;

        NetBlockerService service = this.service;
        if( service.isMidnightBlocking() ) {
            return false;
        }

        if( clientProcess == true ) {
            return true; // allowed without checking the pass list
        }
        PassList passList = service.appFilter ;
        if( passList == null ) {
            DebugLog.log(true,service,"isPassProtocolOnClientProcess,passList==null");
            return false;
        }
        boolean passMobileScreenOn = service.passMobileScreenOn;
        boolean screenOff = service.screenOff;
        boolean onWifi = service.onWifi;
        // Protocol value 2 is used unless the Wi-Fi switch is 1 while on Wi-Fi, or the screen-on
        // pass is set while the screen is on.
        int protocol = 2;
        int passWifiSwitch = service.passWifiSwitch;
        if( (passWifiSwitch == 1 && onWifi == true) || (passMobileScreenOn == true && screenOff == false) ) {
            protocol = 3;
        }
        // A non-negative index means a matching pass entry.
        long index = passList.filterUid(uid, protocol, 0, sourceIP, destIP, onWifi, !screenOff, passWifiSwitch);
        if( index >= 0 ) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Checks if the key is valid. A NullPointerException thrown
     * by the key is treated as an invalid key.
     *
     * @param key the selection key to test
     * @return true if the key is valid
     */
    public boolean isKeyValid(SelectionKey key) {
        try {
            return (key != null) && key.isValid();
        } catch (NullPointerException e) {
            DebugLog.log(true,this,"selection_key caused NullPointerException");
            return false;
        }
    }

    /**
     * Re-enables the OP_WRITE interest for the key, so
     * when the socket becomes writable that event will
     * be dispatched to the TCP thread.
     */
    public void setWritable(boolean forced)
    {
        // Does nothing except log when not forced or when there is no key. The key is re-checked
        // before each step because close and shutdown may cancel and null it from another thread.
        if( (forced == true) && (key != null ) ) {
            if( isKeyValid(key) == true ) {
                // Add the write event to the key's interest set
                int ops;
                try{
                    ops = this.key.interestOps();
                }
                catch( CancelledKeyException e ) {
                    DebugLog.log(true,this,"setWritable CancelledKeyException=" + e );
                    return;
                }
                catch( Exception e ) {
                    DebugLog.log(true,this,"setWritable IOException=" + e );
                    return;
                }
                // The interest set is written only when OP_WRITE is missing. The wakeup still
                // happens either way, so a select that is already blocked returns and sees the
                // current interest set.
                if( (ops & SelectionKey.OP_WRITE) != SelectionKey.OP_WRITE ) {
                    ops |= SelectionKey.OP_WRITE;
                    if( key != null && isKeyValid(key) == true ) try{ key.interestOps(ops); }catch( Exception e ) { return; }
                }
                if( key != null && isKeyValid(key) == true ) {
                    Selector selector = null;
                    try{ selector = key.selector(); }catch( Exception e ) { return; }
                    if( selector != null ) {
                        selector.wakeup();
                        Thread.yield();
                    }
                }
            }
            else {
                DebugLog.log(true,this,"setWritable key is invalid" );
            }
        }
        else {
            DebugLog.log(true,this,"setWritable key=null" );
        }
    }

    /**
     * Attempts to shutdown a connection socket, cancels its key, and to mark the
     * Connection as non established. Any attempt to use previously returned
     * keys become invalid. */
    public synchronized void shutdown()
    {
        // established is cleared before anything else so other threads see the connection as
        // closed. The saved value decides whether counters are flushed at the end.
        boolean wasEstablished = established;
        established = false;
        if( key != null )
        {
            key.cancel();
            key = null;
        }
        if( channel != null )
        {

            try{
                // The channel must be a SocketChannel here; the cast is not guarded. Shutdown
                // errors are ignored because either half may already be shut.
                SocketChannel socketChannel = (SocketChannel)channel;
                if( (socketChannel.socket() != null) && (socketChannel.socket().isClosed() == false) ) try{ socketChannel.socket().shutdownInput(); }catch(Exception e){  }
                if( (socketChannel.socket() != null) && (socketChannel.socket().isClosed() == false) ) try{ socketChannel.socket().shutdownOutput(); }catch(Exception e){  }
                if( channel != null ) {
                    channel.close();
                }
            }
            catch( IOException e ) {
                DebugLog.log(true,this,"Channel shutdown error e=" + e );
            }
            channel = null;
        }
        if( wasEstablished == true ) {
            flushStats();
        }
        established = false;
    }

    // Adds the accumulated counters to the service's traffic statistics and resets them
    public final void flushStats() {
        // Merges the pending counters into the stored entry and keeps its preserved fields; a new
        // entry starts with both preserved fields at zero. For example, a stored primaryBytes of
        // 1000 plus 500 pending gives 1500. The local counters are then zeroed, so a second flush
        // adds nothing.
        if( statsDirty == true ) {
            TrafficStatsStore trafficStats = service.uidTrafficDb;
            trafficStats.dirty = true;
            TrafficStatsStore.TrafficCounters entry = trafficStats.get(uid);
            if( entry != null ) {
                trafficStats.put(uid, new TrafficStatsStore.TrafficCounters(uid, entry.read, entry.write,
                        primaryBytes + entry.readWifi, primaryCount + entry.writeWifi,
                        secondaryBytes + entry.read3g, secondaryCount + entry.write3g, true));
            }
            else {
                trafficStats.put(uid, new TrafficStatsStore.TrafficCounters(uid, 0, 0,
                        primaryBytes, primaryCount, secondaryBytes, secondaryCount, true));
            }
            primaryBytes = 0;
            primaryCount = 0;
            secondaryBytes = 0;
            secondaryCount = 0;
            statsDirty = false;
        }
    }


}
