/*
 * Relays one UDP flow between the tunnel and a real network socket. The constructor copies the
 * first packet's IP and UDP headers and swaps their endpoints so they describe the reply
 * direction, then opens a non-blocking DatagramChannel that the service must protect. Outgoing
 * datagrams wait in the buffers queue until write sends them on the channel. read takes each reply
 * from the channel, wraps it in the prepared headers with a new length, id and checksums, and
 * writes the whole packet to the tunnel stream. Both run checkPass first and connect the channel
 * lazily if handshake has not already done so, and on SDK P or lower write rewrites tunnel
 * addresses inside SIP messages.
 */
package app.net;

import android.os.Build;
import android.util.Pair;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.StandardSocketOptions;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.Service.TunnelConnection;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;

public class UdpClient extends TunnelConnection {
    /**
     * Tunnel stream that read writes each finished reply packet to.
     */
    public final FileOutputStream outputStream;
    /**
     * Reply template: after the constructor swaps its addresses, read changes only its id, total
     * length and checksum for each packet.
     */
    public final PacketBuilder ipHeader; // copy header
    /**
     * After the swap srcPort holds the remote port and dstPort the local app's port, which is why
     * the checkPass calls and the SIP checks read them in that order.
     */
    public final UdpHeader udpHeader; // swap src/dst
    public final DatagramChannel datagramChannel;
    /**
     * Index of the next queued buffer that write will send.
     */
    public int bufferIndex;
    /**
     * Number of filled buffers; isWritePending is true while this is above 0.
     */
    public int bufferCount;
    /**
     * Queue of outgoing datagrams of 1500 bytes each. write sends buffers[bufferIndex], and both
     * counters return to 0 once bufferIndex reaches bufferCount. Index and count are changed under
     * the buffers lock.
     */
    public final ByteBuffer buffers[] = new ByteBuffer[32];
    /**
     * Splits SIP text into a start line, header pairs cut at the first colon and body pairs cut at
     * the first equals sign; toString joins them again with CRLF line ends.
     */
    public static class SipMessage {
        public boolean isSipMessage = false;
        public final ArrayList<Pair<String,String>> headers = new ArrayList<>();
        public final ArrayList<Pair<String,String>> bodyParams = new ArrayList<>();
        public String startToken = "";
        public String[] startArgs = {};
        public SipMessage(String message) {
            // CRLF is tried first, so it counts as one break, not two. split drops trailing empty
            // strings, so "A\r\nB\r\n\r\n" gives only A and B, with no empty line left to end the
            // headers.
            String[] lines = message.split("(\\r\\n|\\r|\\n)");
            // For "INVITE sip:x SIP/2.0" this gives startToken INVITE and startArgs sip:x and
            // SIP/2.0.
            String[] args = lines[0].split("\\s+");
            startToken = args[0];
            startArgs = new String[args.length-1];
            if (args.length-1 > 0)
                System.arraycopy(args, 1, startArgs, 0, args.length-1);
            int lineCount = lines.length;
            // without an empty line every remaining line is a header
            int headerEnd = lineCount;
            boolean hasHeaderEnd = false;
            // A response starts with SIP/2.0 and a request ends with it; either form needs exactly
            // two arguments after the first token.
            if (startArgs.length == 2 && startToken.equalsIgnoreCase("SIP/2.0"))
                isSipMessage = true;
            else
                if (startArgs.length == 2 && startArgs[1].equalsIgnoreCase("SIP/2.0"))
                    isSipMessage = true;
                else {
                    DebugLog.log(true, this, "SIPMessage decode error");
                    isSipMessage = false;
                    // A rejected message keeps empty headers and bodyParams.
                    return;
                }
            // The first empty line after the start line ends the headers.
            for (int i = 1; i < lineCount; i++) {
                if (lines[i].isEmpty()) {
                    headerEnd = i;
                    hasHeaderEnd = true;
                    break;
                }
            }
            for (int i = 1; i < headerEnd; i++) {
                args = lines[i].split(":", 2);
                // A header line without a colon is kept with an empty value.
                if (args.length > 1) {
                    String key = args[0].trim();
                    String value = args[1].trim();
                    headers.add(new Pair<>(key, value));
                } else {
                    String key = args[0].trim();
                    headers.add(new Pair<>(key, ""));
                }
            }
            // Body lines exist only after an empty line; an SDP line such as "c=IN IP4 x" becomes
            // key c and value "IN IP4 x".
            if (hasHeaderEnd)
                for (int i = headerEnd+1; i < lineCount; i++) {
                    args = lines[i].split("=", 2);
                    if (args.length > 1) {
                        String key = args[0].trim();
                        String value = args[1].trim();
                        bodyParams.add(new Pair<>(key, value));
                    } else {
                        String key = args[0].trim();
                        bodyParams.add(new Pair<>(key, ""));
                    }
                }
        }

        /**
         * Rebuilds the body just as toString writes it and stores its character count in the first
         * Content-Length header or its compact form l. Params v=0 and o=x give 5 + 5 = 10. If
         * neither header exists, nothing is added.
         */
        public void updateContentLength() {
            int contentLength = 0;
            StringBuilder bodyStringBuilder = new StringBuilder();
            if (bodyParams.size() > 0) {
                Iterator<Pair<String, String>> paramIterator = bodyParams.iterator();
                String key, value;
                while (paramIterator.hasNext()) {
                    Pair<String, String> keyValue = paramIterator.next();
                    key = keyValue.first;
                    value = keyValue.second;
                    bodyStringBuilder.append(key).append("=").append(value).append("\r\n");
                }
            }
            contentLength = bodyStringBuilder.length();
            int count = headers.size();
            for (int i = 0; i < count; i++) {
                Pair<String, String> keyValue = headers.get(i);
                String key = keyValue.first;
                if (key.equalsIgnoreCase("Content-Length") || key.equalsIgnoreCase("l"))
                {
                    headers.set(i, new Pair<>(key, String.valueOf(contentLength)));
                    break;
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(startToken);
            if (startArgs.length > 0)
                for (String arg : startArgs) {
                    builder.append(" ").append(arg);
                }
            builder.append("\r\n");
            if (headers.size() > 0) {
                Iterator<Pair<String, String>> headerIterator = headers.iterator();
                String key, value;
                while (headerIterator.hasNext()) {
                    Pair<String, String> keyValue = headerIterator.next();
                    key = keyValue.first;
                    value = keyValue.second;
                    builder.append(key).append(": ").append(value).append("\r\n");
                }
            }
            if (bodyParams.size() > 0) {
                builder.append("\r\n");
                Iterator<Pair<String, String>> paramIterator = bodyParams.iterator();
                String key, value;
                while (paramIterator.hasNext()) {
                    Pair<String, String> keyValue = paramIterator.next();
                    key = keyValue.first;
                    value = keyValue.second;
                    builder.append(key).append("=").append(value).append("\r\n");
                }
            } else
                builder.append("\r\n");
            return builder.toString();
        }
    }
    /**
     * The tunnel's own address as text; write searches SIP text for it.
     */
    public String tunnelAddress;

    public UdpClient(NetBlockerService service, FileOutputStream stream, int uid, PacketBuilder parentIp, UdpHeader parentUdp, boolean outbound, boolean clientProcess) throws IOException {
        super(service, uid, parentIp.getDestAddress(), parentUdp.dstPort, outbound, clientProcess);
        // Allocation failure is turned into IOException, so callers handle a single failure type.
        try {
            for (int i = 0; i < 32; i++)
                buffers[i] = ByteBuffer.allocate(1500);
        } catch (OutOfMemoryError e) {
            throw new IOException("Memory allocation for UDP Client failed");
        }
        bufferIndex = 0;
        bufferCount = 0;
        outputStream = stream;
        ipHeader = new PacketBuilder(parentIp);
        // The parent UDP header is copied through its bytes, so later edits to udpHeader leave the
        // parent unchanged.
        UdpHeader cUdpHeader = new UdpHeader(false);
        synchronized (cUdpHeader.lock) {
            byte[] arrTmp = parentUdp.toBytes();
            cUdpHeader.buffer.clear();
            cUdpHeader.buffer.put(arrTmp);
            cUdpHeader.buffer.flip();
            cUdpHeader.parse(cUdpHeader.buffer);
        }
        udpHeader = cUdpHeader;
        // Source and destination are swapped so both headers describe packets travelling back to
        // the app.
        swapAddresses(ipHeader);
        int port = udpHeader.srcPort;
        udpHeader.srcPort = udpHeader.dstPort;
        udpHeader.dstPort = port;
        // Falls back to a fixed address when no tunnel address has been set.
        tunnelAddress = VpnSessionManager.vpnAddress;
        if (null == tunnelAddress)
            tunnelAddress = "10.254.0.1";
        datagramChannel = DatagramChannel.open();
        try {
            // SO_REUSEADDR is set through setOption from SDK N, otherwise through the socket.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                datagramChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            else
                datagramChannel.socket().setReuseAddress(true);

            DatagramSocket datagramSocket = datagramChannel.socket();
            // If the service refuses to protect the socket, the IOException reaches the catch
            // below, which closes the channel.
            if (!this.service.protect(datagramSocket)) {
                DebugLog.log(true, this, "protect UDP Channel failed");
                throw new IOException("Cannot protect the tunnel");
            }
            datagramChannel.configureBlocking(false);
        } catch (IOException e) {
            // Closing here keeps a half-set-up channel from leaking when construction fails.
            datagramChannel.close();
            throw e;
        }
        // This must follow the port swap, because refreshTimeout reads udpHeader ports.
        refreshTimeout();
        channel = datagramChannel;
    }

    @Override
    public void handshake() {
        if (!established) {
            established = true;
            try {
                datagramChannel.connect(remoteAddress);
            } catch (IOException e) {
                DebugLog.log(true, this, "connect() failed. e=" + e);
                deadline = 0L;
                return;
            }
        }
        refreshTimeout();
    }

    @Override
    public boolean isWritePending() {
        return 0 < bufferCount;
    }

    @Override
    public SelectionKey register(Selector selector) {
        SelectionKey selectionKey = getValidKey();
        if (null == selectionKey) {
            try {
                selectionKey = datagramChannel.register(selector, SelectionKey.OP_READ);
                if (null != selectionKey)
                    key = selectionKey;
                selector.wakeup();
                refreshTimeout();
            } catch (ClosedChannelException e) {
                DebugLog.log(true, this, "register UDP Channel failed. (ClosedChannelException)");
                return null;
            } catch (Exception e) {
                DebugLog.log(true, this, "register UDP Channel failed. " + e);
                return null;
            }
        }
        setWritable(true);
        return selectionKey;
    }

    @Override
    public synchronized void read(ByteBuffer upBuffer) throws IOException {
        if (!checkPass(false, udpHeader.dstPort, udpHeader.srcPort, ipHeader.getSourceAddress(), ipHeader.getDestAddress())) {
            // The block is recorded only while deadline is not yet 0, so later calls on the same
            // blocked flow do not record it again.
            if (0 != deadline) {
                final int port = udpHeader.srcPort;
                service.recordBlockedPacket(uid, port, ipHeader);
            }
            deadline = 0L;
            return;
        }

        if (!established) {
            established = true;
            datagramChannel.connect(remoteAddress);
        }

        // A reply from port 53 leaves the flow 1 s, not refreshTimeout's 10 s.
        if (53 == udpHeader.srcPort) // dns
            deadline = System.currentTimeMillis() + 1000L;
        else
            refreshTimeout();
        upBuffer.clear();
        // The payload is read at offset 28 to leave room for both headers in front of it.
        upBuffer.position(28);
        int available = datagramChannel.read(upBuffer);
        if (0 < available)
            addBytes(available);
        // Flip for re-read
        upBuffer.flip();
        // dataLen is headers plus payload: a 100-byte payload gives 128, a UDP length of 108 and
        // an IP total length of 128.
        int dataLen = upBuffer.limit();
        // Set udp header
        udpHeader.length = dataLen - 20;
        // Set ip header
        ipHeader.incrementId();
        ipHeader.setTotalLength(dataLen);
        ipHeader.updateChecksum();
        // Copy to upBuffer
        ByteBuffer header = ipHeader.header.asReadOnlyBuffer();
        header.position(0);
        header.limit(20);
        // Puts the IP header at 0 to 20 and leaves upBuffer's position at 20.
        upBuffer.put(header);
        // UDP checksum over the pseudo header and the payload
        int payloadLength = dataLen - 28;
        int checksum = PacketBuilder.checksum(ipHeader.getPseudoHeaderBytes());
        if (payloadLength != 0) {
            // The payload sum is added to the pseudo header sum and a carry out of 16 bits is
            // folded back in, so 0x12345 becomes 0x2346.
            int sum = PacketBuilder.checksumBuffer(upBuffer, 28, payloadLength) + checksum;
            checksum = ((~0xffff & sum) > 0 ? (sum & 0xffff) + 1 : sum) & 0xffff;
        }
        // The folded sum is inverted into the header field, and the field is then recomputed by
        // PacketBuilder.checksum over the header bytes with that value in place.
        udpHeader.checksum = ~checksum;
        udpHeader.checksum = PacketBuilder.checksum(udpHeader.toBytes());
        // Fills positions 20 to 28, between the IP header and the payload.
        upBuffer.put(udpHeader.toBytes());
        // Set data limit
        upBuffer.limit(dataLen);
        upBuffer.position(0);
        // Writes the whole packet, positions 0 to dataLen, to the tunnel.
        outputStream.getChannel().write(upBuffer);
        outputStream.flush();
        // Cleared so the caller's buffer is ready for the next read.
        upBuffer.clear();
    }

    @Override
    public void write() throws IOException {
        // Each call pushes the deadline forward, even when the flow then turns out to be blocked.
        refreshTimeout();
        if (!checkPass(false, udpHeader.dstPort, udpHeader.srcPort, ipHeader.getSourceAddress(), ipHeader.getDestAddress())) {
            if (0 != deadline) {
                final int port = udpHeader.srcPort;
                service.recordBlockedPacket(uid, port, ipHeader);
            }
            deadline = 0L;
            return;
        }
        if (!established) {
            established = true;
            datagramChannel.connect(remoteAddress);
        }
        boolean updateKey = false;
        // Index and count are read and changed only under this lock.
        synchronized (buffers) {
            if (isWritePending()) {
                // Saved so the peeks below can restore the buffer before it is sent.
                int limit = buffers[bufferIndex].limit();
                int position = buffers[bufferIndex].position();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (udpHeader.srcPort == 5060 || udpHeader.srcPort == 5061) {
                        // The first byte is peeked, then the position is restored.
                        byte val = buffers[bufferIndex].get();
                        buffers[bufferIndex].position(position);
                        if (val == 'R' || val == 'S' || val == 'B' || val == 'I' || val == 'C' || val == 'A' || val == 'r' || val == 's' || val == 'b' || val == 'i' || val == 'c' || val == 'a')// possible first letter of a SIP start line
                        {
                            byte[] arrData = new byte[buffers[bufferIndex].remaining()];
                            buffers[bufferIndex].get(arrData);
                            buffers[bufferIndex].position(position);
                            buffers[bufferIndex].limit(limit);
                            // Decoded with the platform default charset, but written back as
                            // US-ASCII.
                            String strSipMessage = new String(arrData);
                            SipMessage sipMessage = new SipMessage(strSipMessage);
                            if (sipMessage.isSipMessage) {
                                // Replace the tunnel address with the socket's local address
                                // Local port of the kernel socket whose remote port is the SIP
                                // port, or 0 if none is found.
                                int localPort = UdpOwnerLookup.findLocalPort(this.udpHeader.srcPort);
                                // The tunnel address with the app's port; with app port 40000 the
                                // text "T:40000" becomes the local address and the port from
                                // findLocalPort.
                                String source = tunnelAddress + ":" + udpHeader.dstPort;
                                String tunnelIp = tunnelAddress;
                                String localIp = tunnelIp;
                                DatagramSocket socket = datagramChannel.socket();
                                if (socket != null) {
                                    InetAddress address = socket.getLocalAddress();
                                    if (null != address) {
                                        localIp = address.getHostAddress();
                                    }
                                }
                                String localSource = localIp + ":" + localPort;
                                boolean bodyReplaceFlag = false;
                                boolean headersReplaceFlag = false;
                                // When the two are equal there is nothing to replace.
                                if (!source.equals(localSource)) {
                                    for (int i = 0; i < sipMessage.headers.size(); i++) {
                                        String head = sipMessage.headers.get(i).first;
                                        StringBuffer messageStr4H = new StringBuffer(sipMessage.headers.get(i).second);
                                        int tryCount4H = 0;
                                        while (tryCount4H < 10) {
                                            // indexOf restarts at 0 each round, so the cap of 10
                                            // also ends the loop if localSource itself contains
                                            // source.
                                            int iPosition4H = messageStr4H.indexOf(source);
                                            if (iPosition4H >= 0) {
                                                // A match with a digit just before or after it is
                                                // rejected, so ":4000" is not replaced inside
                                                // ":40001". A rejected first occurrence ends the
                                                // search for that header.
                                                if (iPosition4H > 0 && (messageStr4H.charAt(iPosition4H - 1) >= '0' && messageStr4H.charAt(iPosition4H - 1) <= '9')) {
                                                    iPosition4H = -1;
                                                }
                                                if (iPosition4H + source.length() < messageStr4H.length() && messageStr4H.charAt(iPosition4H + source.length()) >= '0' && messageStr4H.charAt(iPosition4H + source.length()) <= '9') {
                                                    iPosition4H = -1;
                                                }
                                            }
                                            if (iPosition4H < 0) {
                                                break;
                                            }
                                            messageStr4H.replace(iPosition4H, iPosition4H + source.length(), localSource);
                                            headersReplaceFlag = true;
                                            tryCount4H++;
                                        }
                                        if (tryCount4H > 0) {
                                            sipMessage.headers.set(i, new Pair<>(head, messageStr4H.toString()));
                                            if (tryCount4H >= 10) {
                                                DebugLog.log(true, this, "Replace header count exceed limit");
                                            }
                                        }
                                    }
                                    // In the body only the bare tunnel IP is replaced, without
                                    // port or digit checks.
                                    if (localIp != null) {
                                        for (int i = 0; i < sipMessage.bodyParams.size(); i++) {
                                            String bodyKey = sipMessage.bodyParams.get(i).first;
                                            StringBuilder messageStr4B = new StringBuilder(sipMessage.bodyParams.get(i).second);
                                            int bodyTryCount4B = 0;
                                            while (bodyTryCount4B < 10) {
                                                int iPosition4B = messageStr4B.indexOf(tunnelIp);
                                                if (iPosition4B < 0) {
                                                    break;
                                                }
                                                messageStr4B.replace(iPosition4B, iPosition4B + tunnelIp.length(), localIp);
                                                bodyReplaceFlag = true;
                                                bodyTryCount4B++;
                                            }
                                            if (bodyTryCount4B > 0) {
                                                sipMessage.bodyParams.set(i, new Pair<>(bodyKey, messageStr4B.toString()));
                                                if (bodyTryCount4B >= 10) {
                                                    DebugLog.log(true, this, "Replace body count exceed limit");
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bodyReplaceFlag) {
                                    // Only body edits change the body length, so only they need
                                    // Content-Length updated.
                                    sipMessage.updateContentLength();
                                }

                                // A rewritten message longer than the 1500-byte buffer is not
                                // put in it: the message goes out as it came.
                                if ((headersReplaceFlag || bodyReplaceFlag)
                                        && sipMessage.toString().length() <= buffers[bufferIndex].capacity()) {
                                    // The rewritten text replaces the queued datagram, and limit
                                    // is taken again from the new content.
                                    buffers[bufferIndex].clear();
                                    buffers[bufferIndex].put(sipMessage.toString().getBytes(StandardCharsets.US_ASCII));
                                    buffers[bufferIndex].flip();
                                    limit = buffers[bufferIndex].limit();
                                }
                            }
                        }
                    }
                }
                int writeLength;
                try {
                    // The channel is connected, so write sends the remaining bytes as one
                    // datagram.
                    writeLength = datagramChannel.write(buffers[bufferIndex]);
                } catch (NotYetConnectedException e) {
                    // Turned into IOException, so callers handle one failure type.
                    throw new IOException();
                }
                addCount(writeLength);
                // Once bufferIndex reaches bufferCount, the queue is empty and both counters start
                // over at 0.
                buffers[bufferIndex].clear();
                ++bufferIndex;
                refreshTimeout();
                if (bufferCount <= bufferIndex) {
                    bufferIndex = bufferCount = 0;
                    updateKey = true;
                }
            } else
                updateKey = true;
        }
        // Once the queue is empty, interest drops back to OP_READ alone; this runs outside the
        // buffers lock.
        if (updateKey) {
            SelectionKey selectionKey = getValidKey();
            if (selectionKey != null && isKeyValid(selectionKey)) {
                selectionKey.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    /**
     * Either port decides: DNS flows get 10 s, SIP flows on 5060 or 5061 get 15 minutes, all
     * others 30 s.
     */
    public final void refreshTimeout() {
        long currentTime = System.currentTimeMillis();
        if (53 == udpHeader.dstPort || 53 == udpHeader.srcPort)
            deadline = currentTime + 10000L;
        else if (5060 == udpHeader.dstPort || 5060 == udpHeader.srcPort || 5061 == udpHeader.dstPort || 5061 == udpHeader.srcPort)
            deadline = currentTime + 900000L;
        else
            deadline = currentTime + 30000L;
    }
}
