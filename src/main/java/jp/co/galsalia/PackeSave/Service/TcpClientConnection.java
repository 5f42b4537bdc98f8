/*
 * Relays one TCP connection from the phone over a real socket, with the phone's packets arriving
 * and replies leaving through the tunnel output stream. The constructor keeps the phone's first IP
 * header and TCP segment, swaps their addresses and ports so they can serve as reply templates,
 * and starts a non-blocking connect. handshake finishes the connect and answers with SYN/ACK. read
 * wraps server data in IP/TCP headers for the phone, and write drains writeBuffer to the server.
 * nextSeq, sendSeq, window, pausedSeq and closePhase are shared by these paths, by sendFin, which
 * builds header-only ACK/FIN/RST packets, and by closeStep, which walks the close phases.
 */
package jp.co.galsalia.PackeSave.Service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;

import app.daldelin.DebugLog;
import app.net.PacketBuilder;

/**
 * Represents a connection created by a client.
 */
public class TcpClientConnection extends TunnelConnection
{
    /**
     * IP header template for every packet sent to the phone; its addresses are swapped so the
     * server appears as source.
     */
    public final PacketBuilder packetHeader;
    /**
     * TCP header template for replies; its ports are swapped, and its sequence, ack, flags, window
     * and options are rewritten before each send.
     */
    public final TcpSegment packet;
    /**
     * Sequence number of the next byte sent to the phone; it grows by payload length in read and
     * by one for each SYN or FIN.
     */
    public long nextSeq;
    /**
     * Ack number given to the phone, the next phone byte expected: the phone's initial sequence
     * plus one after handshake, then grown by bytes written to the server and by one per phone FIN
     * acknowledged in closeStep.
     */
    public long sendSeq = 0;
    public long ackedCount = 0;
    /**
     * Sequence number of the FIN sent to the phone; zero means no FIN has been sent, which
     * isPastClose relies on.
     */
    public long closeSeq = 0;
    /**
     * 0 while open, 1 to 3 after the server ended the stream, 10 and 11 after close(), and -1 once
     * finished; at -1 the deadline helpers stop moving the deadline.
     */
    public int closePhase = 0;
    /**
     * Option block reused by read so each data packet carries only a timestamp echo, or no
     * options.
     */
    public final TcpSegment.TcpOptions ack;
    /**
     * Phone timestamp to echo back; zero means the phone sent none and no timestamp option is
     * added.
     */
    public long lastStamp = 0;
    public boolean writing = false;
    public boolean reading = false;
    public boolean overflowed = false;
    public boolean pendingFlag = false;
    /**
     * Sequence number at which reading was paused, or -1 when reading is not paused.
     */
    public long pausedSeq = -1;

    public final SocketChannel socketChannel;
    /**
     * Bytes the phone can still accept, lowered by read after each send and recomputed by
     * updateWindow.
     */
    public volatile long window = 0;
    /**
     * Window scale announced by the phone, used to shift its window field in updateWindow.
     */
    public int windowShift = 0;

    /**
     * Holds phone data waiting for the server; 90 percent of its capacity is advertised to the
     * phone as the receive window.
     */
    public final ByteBuffer writeBuffer;
    /**
     * 80 bytes fit a 20-byte IPv4 header plus a TCP header of up to 60 bytes with options, enough
     * for the SYN/ACK.
     */
    public final ByteBuffer handshakeBuffer;
    /**
     * Same size as the handshake buffer; sendFin fills it only while holding finLock.
     */
    public final ByteBuffer finBuffer;
    public final FileOutputStream tunnelOut;
    /**
     * Held by write while it drains writeBuffer and updates sendSeq.
     */
    public final Object writeLock = new Object();
    public final Object finLock = new Object();

    /**
     * Constructor
     *
     * @param tunnelOut    Tunnel output stream.
     * @param header       IP header of the packet.
     * @param segment      TCP segment of the packet.
     * @param outbound     Whether traffic is credited to the primary counters.
     */

    public TcpClientConnection(NetBlockerService service, FileOutputStream tunnelOut, int uid,
                        PacketBuilder header, TcpSegment segment, boolean outbound,boolean clientProcess,boolean largeBuffer) throws IOException

    {
        // The phone's destination address and port become the remote server address that the
        // socket connects to.
        super(service, uid,header.getDestAddress(), segment.getDestinationPort(), outbound,clientProcess);


        try{
            // 8 KiB or 4 KiB; an allocation failure becomes an IOException, so callers can handle
            // it like a failed connect.
            if( largeBuffer == true ) {
                this.writeBuffer = ByteBuffer.allocate( 8 * 1024 );  // receive buffer
            }
            else {
                this.writeBuffer = ByteBuffer.allocate( 4 * 1024 );  // receive buffer
            }
        }
        catch( OutOfMemoryError e ) {
            throw new IOException("Memory allocation for TCP Client failed");
        }
        this.writePending = false;
        this.tunnelOut = tunnelOut;
        // Reply templates are built from the phone's first packet and are then edited in place by
        // later sends.
        this.packetHeader = new PacketBuilder(header);
        this.packet = new TcpSegment(segment);
        this.handshakeBuffer = ByteBuffer.allocateDirect(80);

        // Reverses the source, destination addresses
        swapAddresses(packetHeader);
        // Reverses the ports
        int tSrc = this.packet.getSourcePort();
        int tDst = this.packet.getDestinationPort();
        // Bytes 0-1 of the TCP header hold the source port and bytes 2-3 the destination port, so
        // writing them crosswise makes replies come from the server's port.
        this.packet.header.putShort(0, (short) (0xffff & tDst));
        this.packet.header.putShort(2, (short) (0xffff & tSrc));
        this.packet.header.putShort(18, (short) 0);  // clean CHECKSUM

        Random rand = new Random();
        // Random initial sequence number in the range 0 to 32766.
        this.nextSeq = rand.nextInt(Short.MAX_VALUE);

        this.ack = this.packet.new TcpOptions();
        this.lastStamp = 0;

        this.writing = false;
        this.reading = false;
        this.overflowed = false;
        this.pendingFlag = false;
        this.pausedSeq = -1;

        this.finBuffer = ByteBuffer.allocateDirect(80);

        // First handshake: wait ten seconds
        if (closePhase != -1)
            this.deadline = System.currentTimeMillis() + 10 * 1000;

        // The socket must pass the service's protect check, otherwise the constructor fails and
        // the channel is closed below.
        this.socketChannel = SocketChannel.open();
        try {
            this.socketChannel.socket().setReuseAddress(true);
            // Disable Nagle's algorithm
            this.socketChannel.socket().setTcpNoDelay(true);

            Socket socket = this.socketChannel.socket();
            if (service.protect(socket) == false) {
                log("protect TCP Channel failed");
                throw new IOException("Cannot protect the tunnel");
            }

            // Non-blocking, so connect returns at once; handshake completes it with finishConnect.
            this.socketChannel.configureBlocking(false);
            // Sharing the channel with the base class lets close and shutdown close this socket.
            this.channel = this.socketChannel;

            this.socketChannel.connect(this.remoteAddress);
        } catch (IOException e) {
            // The object is never made, so no caller can close the channel.
            this.socketChannel.close();
            // The exception is rethrown after closing, so a failed connection leaves no open
            // socket.
            throw e;
        }
    }

    @Override
    public void close()
    {
        // With all flags false a first call from phase 0 closes the socket and takes the phase-10
        // path, which acknowledges the phone's FIN and sends our own FIN; later calls only advance
        // the phase.
        closeStep(false,false,false);
    }

    /**
     * Performs initial handshake - computes initial window, etc.
     *
     * @throws IOException Whenever necessary.
     **/
    @Override
    public void handshake()
            throws IOException
    {
        // finishConnect throws when the connect failed, so no SYN/ACK is sent for a server that
        // refused.
        if (this.socketChannel.isConnectionPending())
        {
            this.socketChannel.finishConnect();
        }
        extendDeadline();

        // Sends SYN/ACK to confirm to the phone that we're ready

        this.packet.clearFlags();
        this.packet.setFlag((short) 16, true); // ACK
        this.packet.setFlag((short) 2, true);  // SYN
        // The template still holds the phone's SYN, so for a phone sequence of 1000 the ack
        // becomes 1001; our SYN takes nextSeq, and nextSeq then moves one further because a SYN
        // uses one sequence number.
        this.sendSeq = this.packet.getSequenceNumber() + 1;
        this.packet.setAckNumber( this.sendSeq );
        this.packet.setSequenceNumber(this.nextSeq);
        this.nextSeq++;
        this.ackedCount = 0;

        // Recreate response options from the header
        int mss = 0, shift = 0;
        long stamp = 0;

        // MSS and window scale come from the phone's SYN options, parsed on first use.
        if (this.packet.getOptions() != null)
        {
            TcpSegment.TcpOptions op = this.packet.getOptions();
            if (!op.parsed)
                op.parse();

            mss = op.maxSegmentSize;

            op = this.packet.getOptions();
            if (!op.parsed)
                op.parse();

            shift = op.windowScale;
            stamp = this.packet.getOptions().getTimestamp();
        }

        if (mss == 0)
        {
            // 1460 is used when the phone sent no MSS.
            mss = 1460;
        }

        this.windowShift = shift;
        // Passing nextSeq makes the window just the scaled field, e.g. 65535 with shift 0 gives
        // 65535; established is still false and pausedSeq is -1, so neither pause nor resume
        // touches the key here.
        updateWindow(this.packet.getWindowSize(), this.nextSeq);

        this.writeBuffer.clear();
        this.packet.reset();
        // 8192 gives 7372 and 4096 gives 3686.
        this.packet.setWindowSize( this.writeBuffer.capacity() * 9 / 10 );
        TcpSegment.TcpOptions replyOptions = this.packet.new TcpOptions();
        replyOptions.reset();
        // MSS and scale values are set only on a parsed option block, while the has-flags are set
        // in every case so both options are written; the scale announced is 6.
        if (replyOptions.parsed)
        {
            replyOptions.maxSegmentSize = mss;
        }
        replyOptions.hasMss = true;
        if (replyOptions.parsed)
        {
            replyOptions.windowScale = 6;
        }
        replyOptions.hasWindowScale = true;
        // The timestamp option is not sent back
        if (stamp != 0)
        {
            stamp = System.currentTimeMillis();
        }

        this.packet.writeOptions(replyOptions);

        // Total length is the 20-byte IPv4 header plus the TCP header with its options.
        int hdrLength = 20 + this.packet.getHeaderLength(); // 20 is IPv4, without options
        this.handshakeBuffer.clear();
        this.handshakeBuffer.limit(hdrLength);

        // The IP id, length and checksum must be final before the header bytes are copied into the
        // buffer.
        this.packetHeader.incrementId();
        this.packetHeader.setTotalLength(hdrLength);
        this.packetHeader.updateChecksum();
        this.handshakeBuffer.put(this.packetHeader.getHeaderBytes());
        // The TCP checksum is computed over the header only, since a SYN/ACK carries no payload.
        this.packet.computeChecksum(this.packetHeader, null,0,0);
        ByteBuffer buffer = this.packet.header.asReadOnlyBuffer();
        this.handshakeBuffer.put(buffer);

        // Limit and position are reset so exactly hdrLength bytes go to the tunnel.
        this.handshakeBuffer.limit(hdrLength);
        this.handshakeBuffer.position(0);

        SelectionKey key = getValidKey();
        // The interest set is emptied and established is set before the SYN/ACK goes out, so the
        // phone's ACK, handled on the blocker thread, finds the connection ready. The set stays
        // empty until that ACK resumes reading or a setWritable re-enables events.
        if( key != null ) key.interestOps(0);
        this.established = true;

        this.tunnelOut.getChannel().write(this.handshakeBuffer);
        this.tunnelOut.flush();
        this.handshakeBuffer.clear();

        return;
    }

    // Register the TCP Channel
    public SelectionKey register(Selector selector)
    {
        try {
            // Only connect completion is watched at first; read and write interest is added later
            // by the pause, resume and write paths.
            this.key = this.socketChannel.register(selector, SelectionKey.OP_CONNECT);
        } catch (ClosedChannelException e) {
            log("register TCP Channel failed (ClosedChannelException)");
            return null;
        } catch (Exception e) {
            log("register TCP Channel failed"+e);
            return null;
        }
        return this.key;
    }

    // Read incoming data from the TCP socket
    public void read(ByteBuffer buffer) throws IOException
    {
        // Source and destination come from the swapped templates; when the pass check fails, the
        // deadline is cleared and nothing is read.
        if( this.checkPass(true,packet.getDestinationPort(),packet.getSourcePort(),packetHeader.getSourceAddress(),packetHeader.getDestAddress()) == false  ) {
            if (this.deadline != 0) {
                this.deadline = 0;
            }
            return;
        }


        // A connection already closed gets an RST, so the phone stops using it.
        if (!this.established)
        {
            // connection has been closed
            log( "Connection already closed");
            sendFin(false,true);
            return;
        }
        this.reading = true;

        // Hold off close
        extendDeadline();

        // Tell the phone what we have received
        this.ack.reset();
        if (this.lastStamp != 0)
        {
            this.ack.setTimestamp(System.currentTimeMillis(), this.lastStamp);
        }
        // Sends empty options, clears out SACK
        this.packet.writeOptions(this.ack);
        // Server data is read after room for both headers, so the headers can be written in front
        // without copying the payload.
        int offset = 20 + packet.getHeaderLength();
        // The volatile window is read once, so the limit below and the later subtraction use the
        // same value.
        long hostWindow = this.window;

        ByteBuffer payload = buffer;
        if (hostWindow > 0)
        {
            payload.position(offset);

            // When the phone's window is smaller than the room after the headers, only the window
            // is read this round. Reading is then paused at the current sequence and resumed by
            // updateWindow.
            if (payload.capacity() - offset > hostWindow)
            {
                int newLimit = offset + (int) hostWindow;
                payload.limit( newLimit > payload.capacity() ? payload.capacity() : newLimit );

                // This is tricky - we are limiting the size of the 
                // read from the socket.  But we need to remember what
                // the next starting sequence number for the next 
                // read will be.
                pauseReading(this.packet.getSequenceNumber());
            }
        }
        else
        {
            // Window is full, clear the buffer, return for the host
            // to catch up.
            payload.clear();
            log("host window is full wait next read size=" + hostWindow);
            pauseReading(this.packet.getSequenceNumber());
            return;
        }

        // Zero bytes means nothing is ready on the non-blocking socket and no packet is sent.
        int readBytes = this.socketChannel.read(payload);
        if( readBytes == 0 )
        {
            log( "read length == 0");
            return;
        }
        // End of stream from the server starts closeStep's phase-1 path: an ACK, then our FIN.
        if( readBytes < 0 )
        {
            // TCP stream has ended
            this.closeStep(true,false,false);
            return;
        }

        addBytes( readBytes );
        // The window shrinks by what was sent until updateWindow recomputes it.
        this.window = hostWindow - readBytes;

        // After flip the limit is offset plus the bytes read, so finalLength is the whole packet
        // length.
        payload.flip();
        int finalLength = payload.limit();

        // Build packet headers, and send the response
        payload.position(0);
        this.packetHeader.incrementId();
        this.packetHeader.setTotalLength(finalLength);
        this.packetHeader.updateChecksum();
        payload.put(this.packetHeader.getHeaderBytes());
        this.packet.setSequenceNumber(this.nextSeq);
        // For 40 bytes of headers and 1000 bytes read, finalLength is 1040 and nextSeq moves by
        // 1000.
        this.nextSeq += finalLength - offset;

        this.packet.clearFlags();
        this.packet.setFlag((short) 16, true); // ACK
        this.packet.setFlag((short) 8, true);  // PSH
        // The checksum covers readBytes of payload starting at offset.
        this.packet.computeChecksum(this.packetHeader,payload,offset, readBytes);
        // Writing the IP header moved the position to its end, so the TCP header lands right
        // behind it.
        payload.put( this.packet.header.asReadOnlyBuffer() );

        payload.limit(finalLength);
        payload.position(0);

        this.tunnelOut.getChannel().write(payload);
        this.tunnelOut.flush();
        payload.clear();
        Thread.yield();
    } // read()

    /**
     * Re-enables the OP_WRITE interest for the key, so
     * when the socket becomes writable that event will
     * be dispatched to the TCP thread.
     */
    @Override
    public void setWritable(boolean forced)
    {
        // Remember that the write buffer overflowed when not forced.
        // Super enables write interest on the key and wakes the selector.
        this.overflowed = !forced;
        // Write interest is always enabled; only the overflowed flag depends on forced, telling
        // write to send a zero-window ACK first.
        super.setWritable(true);
    }

    /**
     * Shuts down the socket, sends a reset to the phone and ends the close phase.
     */
    @Override
    public void shutdown()
    {
        // The base shutdown closes the socket and clears established; the RST then ends the
        // phone's side, and phase -1 makes later closeStep calls only acknowledge forced FINs.
        super.shutdown();
        sendFin(false,true);
        this.closePhase = -1;
    }

    /**
     * Log lines carry the template ports, server port first, plus the local socket port when a
     * socket exists.
     */
    public final void log( String ...append ) {

        if( this.socketChannel != null && this.socketChannel.socket() != null ) {
                DebugLog.log(true, "NetBlocker.TCPClient(" + this.packet.getSourcePort() + "," + this.packet.getDestinationPort() + "," + this.socketChannel.socket().getLocalPort() + ")",append);
        }
        else {
            DebugLog.log(true, "NetBlocker.TCPClient(" + this.packet.getSourcePort() + "," + this.packet.getDestinationPort() + ")",append);
        }
    }

    // Write to the TCP socket.
    public void write() throws IOException
    {
        // Same pass check as read; a refused connection writes nothing and clears the deadline.
        if( this.checkPass(true,packet.getDestinationPort(),packet.getSourcePort(),packetHeader.getSourceAddress(),packetHeader.getDestAddress()) == false  ) {
            if (this.deadline != 0) {
                this.deadline = 0;
            }
            return;
        }

        // Send remaining data
        if( this.established == false )
        {
            // connection has been closed
            log( "Connection already closed");
            SelectionKey key = getValidKey();
            // Write interest is dropped by leaving only OP_READ, so a closed connection is not
            // reported writable again.
            if( key != null && isKeyValid(key) ) key.interestOps(SelectionKey.OP_READ);
            sendFin(false,true);
            return;
        }
        extendDeadline();
        // A zero-window ACK asks the phone to stop sending; the template's window is restored
        // afterwards so later packets advertise room again.
        if(this.overflowed == true )
        {
            log ("write_buffer_overflowed");
            this.overflowed = false;
            this.packet.setWindowSize(0); // force sender to halt
            this.packet.setAckNumber(this.sendSeq);
            sendFin(false,false);
            this.packet.setWindowSize( this.writeBuffer.capacity() * 9 / 10 ); // restore size
        }
        if( writePending == true )
        {
            boolean allSend = false;
            // The non-blocking write can send only part of the buffer; sendSeq moves by what was
            // written, e.g. 1200 of 3000 bytes adds 1200 and leaves the rest pending.
            synchronized (this.writeLock)
            {
                this.writing = true;
                int startPos = this.writeBuffer.position();
                int wrote = this.socketChannel.write(this.writeBuffer);
                addCount(wrote);
                int endPos = this.writeBuffer.position();
                if (this.writeBuffer.remaining() == 0)
                {
                    allSend = true;
                    this.sendSeq += (endPos - startPos);
                    this.packet.setAckNumber(this.sendSeq);
                    this.writePending = false;
                    // Once fully drained the buffer is emptied and the full window restored, and
                    // the ACK sent below tells the phone the new ack number and window.
                    this.writeBuffer.clear();
                    this.packet.setWindowSize(this.writeBuffer.capacity() * 9 / 10); // restore size
                }
                else
                {
                    this.sendSeq += (endPos - startPos);
                }
            }
            if( allSend == true )
            {
                sendFin(false, false);
            }
            else  // data remains: re-register write interest and wake the selector
            {
                // With data left, write interest is added again and the selector woken so it
                // selects with the new interest set.
                SelectionKey key = getValidKey();
                if (key != null) {
                    int ops = 0;
                    if (isKeyValid(key) == true) {
                        try {
                            ops = key.interestOps();
                        } catch (CancelledKeyException e) {
                            return;
                        }
                        ops |= SelectionKey.OP_WRITE;
                        key.interestOps(ops);
                    }

                    key = getValidKey();
                    if (key != null) {
                        if (isKeyValid(key) == true) {
                            Selector selector = key.selector();
                            if (selector != null) {
                                if (selector.isOpen() == true) {
                                    selector.wakeup();
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // Remove the write event from the interest set
            SelectionKey key = getValidKey();
            if (key != null) {
                if (isKeyValid(key) == true) {
                    int ops = 0;
                    try {
                        ops = key.interestOps();
                    } catch (CancelledKeyException e) {
                        return;
                    }
                    ops &= ~SelectionKey.OP_WRITE;
                    key.interestOps(ops);
                }
            }

        }

    } // write()


    // Sends FIN packet.  Is called from any thread, so synchronization
    // prevents overlapping calls from interfering with each other.
    public final synchronized void sendFin( boolean fin, boolean reset )
    {
        // A fresh header and segment are built from the templates for each packet, so the shared
        // template is only read here.
        TcpSegment.TcpOptions finOptions = this.packet.new TcpOptions();
        this.finBuffer.clear();
        PacketBuilder finHeader = new PacketBuilder(this.packetHeader);
        TcpSegment ackSegment = new TcpSegment(this.packet);

        if ( reset == true )
        {
            // Before handshake sendSeq is still zero, so the RST acknowledges the phone's SYN
            // sequence plus one, taken from the template.
            if( this.sendSeq == 0 )
            {
                this.sendSeq = ackSegment.getSequenceNumber() + 1;
            }
        }
        ackSegment.setAckNumber( this.sendSeq );
        ackSegment.setSequenceNumber( this.nextSeq );

        ackSegment.reset();

        finOptions.reset();
        if (this.lastStamp != 0)
        {
            finOptions.setTimestamp(System.currentTimeMillis(), this.lastStamp);
        }
        ackSegment.writeOptions(finOptions);
        ackSegment.clearFlags();

        // Without reset the packet is an ACK, with FIN added when fin is true; with reset it is
        // RST+ACK.
        if (reset == false)
        {
            ackSegment.setFlag((short) 16, true); // ACK
            ackSegment.setFlag((short) 1, fin);   // FIN
        }
        else {
            ackSegment.setFlag((short) 4, true);  // RST
            ackSegment.setFlag((short) 16, true); // ACK
        }

        // 20 bytes of IPv4 header plus the TCP header with options; no payload is sent.
        int finalLength = 20 + ackSegment.getHeaderLength(); // IHEDR(20) + OPTION
        finHeader.incrementId();
        finHeader.setTotalLength(finalLength);
        finHeader.updateChecksum();

        synchronized (this.finLock) {
            this.finBuffer.clear();
            this.finBuffer.put(finHeader.getHeaderBytes());

            ackSegment.computeChecksum(finHeader, null, 0, 0);
            ByteBuffer tcpHeader = ackSegment.header.asReadOnlyBuffer();
            this.finBuffer.put(tcpHeader);
            this.finBuffer.limit(finalLength);

            this.finBuffer.position(0);

            try {
                this.tunnelOut.getChannel().write(this.finBuffer);
                this.tunnelOut.flush();
            } catch (IOException e) {
                log("send fin error e=" + e);
            }
            this.finBuffer.clear();
        }
    }

    /**
     * Pushes the deadline fifteen minutes ahead unless the connection is closed.
     */
    public final void extendDeadline()
    {
        // After the close phase ends, traffic must not move the deadline set by closeStep.
        if (this.closePhase == -1)
            return;

        // Suppose to let streams last minutes or hours.
        this.deadline = System.currentTimeMillis() + 15 * 60 * 1000;
    }

    /**
     * Sets the deadline ten seconds ahead unless the connection is closed.
     */
    public final void setShortDeadline()
    {
        // Same rule as extendDeadline, with ten seconds instead of fifteen minutes.
        if (this.closePhase == -1)
            return;

        // Set deadline to some seconds from now.
        this.deadline = System.currentTimeMillis() + 10 * 1000;
    }

    public void updateWindow(long sizeField, long seq)
    {
        // Room left for the phone: scaled window field plus the sequence it is measured from,
        // minus what we will send next; e.g. field 1024, shift 2, seq 10000 and nextSeq 11000 give
        // 3096, below 4096, so reading pauses at 10000.
        this.window = (sizeField << this.windowShift) + seq - this.nextSeq;
        if( this.window < ( 1024 * 4 ) ) {
            pauseReading( seq );
        }
        else {
            resumeReading( seq );
        }
    }

    /**
     * A null option block clears lastStamp, which drops the timestamp option from later packets.
     */
    public void setAck(TcpSegment.TcpOptions tcpOptions)
    {
        if (tcpOptions != null)
            this.lastStamp = tcpOptions.getTimestamp();
        else
            this.lastStamp = 0;
    }
    /**
     * Closes the socket and ends the close phase like shutdown, but sends no RST to the phone.
     */
    public void abort() {
        super.shutdown();
        this.closePhase = -1;
    }

    // Initiates close stream
    public void closeStep(boolean fin,boolean ack,boolean force) {

        // After the phase has ended, only a forced call does anything: it acknowledges the phone's
        // FIN with sendSeq plus one.
        if (this.closePhase < 0) {
            // if fin FIN when we have sent RST, we must ack
            if (force == true) {
                this.sendSeq += 1;
                this.sendFin(false, false);
            }
            return;
        }

        if ( this.closePhase == 0 ) {
            // The first call closes the server socket; fin true means the server ended, so an ACK
            // goes out first and phase 1 follows; otherwise phase 10 is used.
            super.close();
            if ( fin == true ) {
                this.closePhase = 1;
                this.sendFin(false,false);
            }
            else {
                this.closePhase = 10;
            }
        }
        else {
            this.closePhase++;
        }

        switch (this.closePhase)
        {
            // Our FIN uses nextSeq, kept as closeSeq so isPastClose can test the phone's ack, then
            // nextSeq moves one.
            case 1:
                this.closeSeq = this.nextSeq;
                this.sendFin(true,false);
                this.nextSeq ++;
                setShortDeadline();
                break;

            // Phase 2 acknowledges a forced phone FIN; with ack the connection ends with a
            // five-second deadline, otherwise it waits ten more seconds.
            case 2:
                if ( force == true ) {
                    this.sendSeq  += 1;
                    this.sendFin(false,false);
                }
                if (ack == true) {
                    if( this.closePhase != -1 ) {
                        this.deadline = System.currentTimeMillis() + 5 * 1000;
                    }
                    this.closePhase = -1;
                }
                else {
                    setShortDeadline();
                }
                break;

            // Phase 3 always ends the close phase.
            case 3:
                if ( force == true ) {
                    this.sendSeq += 1;
                    this.sendFin(false, false);
                }
                this.closePhase = -1;
                break;

            // client initiate close(ex.browser stop)
            case 10:
                // Acknowledges the phone's FIN by moving sendSeq one, and sends our FIN in the
                // same packet.
                this.sendSeq += 1;
                this.sendFin(true, false);
                this.closeSeq = this.nextSeq;
                this.nextSeq ++;
                setShortDeadline();
                break;

            // client start close and received ack and will receive client fin
            case 11:
                // Phase 11 acknowledges a forced FIN and ends with a five-second deadline.
                if (force == true) {
                    this.sendSeq += 1;
                    this.sendFin(false,false);
                }
                if( this.closePhase != -1 ) {
                    this.deadline = System.currentTimeMillis() + 5 * 1000;
                }
                this.closePhase = -1;
                break;

            default:
                // Any other phase value is only logged.
                log("invalid close phase");
                break;
        }
    }

    public boolean isPastClose(long seq) {
        // Zero closeSeq means no FIN was sent; otherwise e.g. closeSeq 5000 makes 5001 and above
        // count as past the FIN.
        if( this.closeSeq == 0 )
            return false;
        return ( ( seq >= ( this.closeSeq + 1 ) ) ? true : false );
    }

    public final void pauseReading(long seq) {
        // Before handshake finishes, interest is left unchanged.
        if( this.established == false ) {
            return;
        }
        SelectionKey key = getValidKey();
        if( key != null ) {
            if( isKeyValid(key) == true ) {
                int ops;
                try {
                    ops = key.interestOps();
                }
                catch( CancelledKeyException e) {
                    return;
                }
                if ((ops & SelectionKey.OP_READ) != 0) {
                    ops &= ~SelectionKey.OP_READ;
                }
                else {
                    // Already paused: the earlier pausedSeq is kept, so resuming waits for the
                    // first pause point.
                    return;
                }

                SelectionKey key2 = getValidKey();
                if (key2 != null && isKeyValid(key2) == true) {
                    key2.interestOps(ops);
                    // The pause point is recorded only when OP_READ was actually removed.
                    this.pausedSeq = seq;
                }

                Thread.yield();

            }
        }
    }

    public final void resumeReading(long seq ) {
        // Returns only when nothing is paused and the connection is not established.
        if( this.pausedSeq < 0 && this.established  == false ) {
            return;
        }
        // A non-negative seq resumes only once it reaches pausedSeq; a negative seq resumes at
        // once.
        if( seq >= 0 ) {
            if (this.pausedSeq > seq) {
                return;
            }
        }
        this.pausedSeq = -1;
        SelectionKey key = getValidKey();
        if( key != null ) {
            if( isKeyValid(key) == true ) {
                int ops;
                try {
                    ops = key.interestOps();
                }
                catch( CancelledKeyException e ) {
                    return;
                }

                if ((ops & SelectionKey.OP_READ) == 0) {
                    ops |= SelectionKey.OP_READ;
                } else {
                    return;
                }

                // register.key
                SelectionKey key2 = getValidKey();
                if (key2 != null) {
                    if (isKeyValid(key2) == true) {
                        key2.interestOps(ops);
                        key = getValidKey();
                        if (key != null && isKeyValid(key) == true) {
                            Selector selector = key.selector();
                            // The selector is woken so the restored read interest takes effect
                            // without waiting for the current select to return.
                            if (selector != null && selector.isOpen() == true ) selector.wakeup();
                        }
                    }
                    Thread.yield();
                }
            }
        }
    }

} // class TcpClientConnection
