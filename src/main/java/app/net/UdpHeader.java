/*
 * Holds the four 16-bit fields of a UDP header and converts them to and from their 8-byte
 * big-endian form.
 */
package app.net;

import java.nio.ByteBuffer;

public class UdpHeader {
    public int srcPort;
    public int dstPort;
    public int length;
    public int checksum; // optional
    public ByteBuffer buffer = null;
    public byte[] bytes = null;
    public final Object lock = new Object();

    public UdpHeader(boolean direct) {
        if (direct) {
            buffer = ByteBuffer.allocateDirect(8);
        } else {
            buffer = ByteBuffer.allocate(8);
        }
        bytes = new byte[8];
    }

    /**
     * Reads four unsigned 16-bit fields from data's current position and advances it by 8 bytes.
     */
    public void parse(ByteBuffer data) {
        this.srcPort = data.getShort() & 0xFFFF;
        this.dstPort = data.getShort() & 0xFFFF;
        this.length = data.getShort() & 0xFFFF;
        this.checksum = data.getShort() & 0xFFFF;
    }

    /**
     * Writes the fields big-endian into the shared bytes array, which the next call overwrites.
     */
    public byte[] toBytes() {
        byte[] result = bytes;
        result[0] = (byte) ((srcPort >> 8) & 0xFF);
        result[1] = (byte) (srcPort & 0xFF);
        result[2] = (byte) ((dstPort >> 8) & 0xFF);
        result[3] = (byte) (dstPort & 0xFF);
        result[4] = (byte) ((length >> 8) & 0xFF);
        result[5] = (byte) (length & 0xFF);
        result[6] = (byte) ((checksum >> 8) & 0xFF);
        result[7] = (byte) (checksum & 0xFF);
        return result;
    }
}
