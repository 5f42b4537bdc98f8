/*
 * Holds a 20-byte IPv4 header in a ByteBuffer and edits its fields in place by absolute offset:
 * total length at 2, identification at 4, protocol at 9, checksum at 10, source at 12 and
 * destination at 16. The copy constructor clones another builder's header and gives it a fresh
 * random identification. Callers set addresses and length, then call updateChecksum last, because
 * that sum covers every other field. getPseudoHeaderBytes derives the 12-byte pseudo-header from
 * the current header, and the static checksum methods compute the 16-bit ones' complement sum.
 */
package app.net;

import java.nio.ByteBuffer;
import java.util.Random;

import app.daldelin.DebugLog;
import jp.co.galsalia.NativeFuncs;

public class PacketBuilder {
    private static final int MAX_LENGTH = 65536;
    public byte[] sourceAddress = new byte[4];
    public byte[] destAddress = new byte[4];
    public final Random random = new Random();

    public ByteBuffer header = null;
    public ByteBuffer pseudoHeader = null;

    /**
     * getHeaderBytes and getPseudoHeaderBytes return these same arrays and overwrite them on each
     * call, so callers must copy them to keep a snapshot.
     */
    public final byte[] headerBytes = new byte[20];
    public final byte[] pseudoHeaderBytes = new byte[12];

    public final Object lock = new Object();

    public PacketBuilder(PacketBuilder origin) {
        this(false);

        synchronized (lock) {
            ByteBuffer src = origin.header.asReadOnlyBuffer();
            src.position(0);
            src.limit(20);
            header.put(src);

            src = origin.pseudoHeader.asReadOnlyBuffer();
            src.position(0);
            src.limit(12);
            pseudoHeader.put(src);
        }
        // After the puts each position sits at the end of the buffer. flip sets the limit there
        // and moves the position back to 0, which getHeaderBytes needs in order to read all 20
        // bytes.
        header.flip();
        pseudoHeader.flip();

        // nextInt(32767) yields an identification from 0 to 32766.
        int id = random.nextInt(MAX_LENGTH / 2 - 1);
        header.putShort(0x0004, (short) (id & 0xffff));
    }

    public PacketBuilder(boolean isDirectBuffer) {
        if (isDirectBuffer) {
            header = ByteBuffer.allocateDirect(20);
            pseudoHeader = ByteBuffer.allocateDirect(12);
        } else {
            header = ByteBuffer.allocate(20);
            pseudoHeader = ByteBuffer.allocate(12);
        }
    }

    /**
     * Works only on array-backed buffers, since array() throws for direct ones. offset is relative
     * to the buffer's own start, so the backing array's offset is added to it.
     */
    public static int checksumBuffer(ByteBuffer byteBuffer, int offset, int length) {
        int arrayOffset = byteBuffer.arrayOffset();
        byte[] dataArray = byteBuffer.array();
        return checksumPart(dataArray, arrayOffset + offset, length);
    }

    public static int checksum(byte[] data) {
        return checksumPart(data, 0, data.length);
    }

    public static int checksumPart(byte[] data, int offset, int length) {
        int sum = 0;

        // An out-of-range slice is logged and yields 0 instead of throwing.
        if (data.length < offset + length) {
            DebugLog.log(true, null, "calculateChecksumPart boundary error len=" + data.length,
                    "offset=" + offset, "length=" + length);
            return 0;
        }
        if (length >= 32) {
            // longer ranges are summed by the native library
            return NativeFuncs.calculateSum(data, offset, length);
        }
        // Sums big-endian 16-bit words and folds any carry past bit 15 back in. For example,
        // 0xFFFF + 0x0001 = 0x10000 becomes 0x0000 + 1 = 0x0001.
        while (length > 1) {
            sum += ((data[offset]) << 8 & 0xFF00) | (data[offset + 1] & 0xFF);
            if ((sum & 0xFFFF0000) > 0) {
                sum = sum & 0xFFFF;
                sum += 1;
            }
            offset += 2;
            length -= 2;
        }
        // An odd trailing byte counts as the high half of a word whose low byte is zero.
        if (length > 0) {
            sum += ((data[offset]) << 8 & 0xFF00);
            if ((sum & 0xFFFF0000) > 0) {
                sum = sum & 0xFFFF;
                sum += 1;
            }
        }
        // The result is the complement of the folded sum. For example, the bytes 45 00 sum to
        // 0x4500 and return 0xBAFF.
        sum = ~sum;
        sum = sum & 0xFFFF;
        return sum;
    }


    public void updateChecksum() {
        // update checksum in ip header
        header.putShort(0x000a, (short) 0);
        // The checksum field was zeroed first because it lies inside the summed bytes, and a stale
        // value would corrupt the new checksum.
        final byte[] headerBytes = getHeaderBytes();
        int csum = checksum(headerBytes);
        header.putShort(0x000a, (short) (csum & 0xFFFF));
    }

    public byte[] getDestAddress() {
        // Reads with a relative get, so the position is saved and restored, because getHeaderBytes
        // relies on it staying at 0.
        int current = header.position();
        header.position(0x0010);
        header.get(destAddress, 0, destAddress.length);
        header.position(current);
        return destAddress;
    }

    public byte[] getSourceAddress() {
        int current = header.position();
        header.position(0x000c);
        header.get(sourceAddress, 0, sourceAddress.length);
        header.position(current);
        return sourceAddress;
    }

    public void incrementId() {
        // Masking wraps 0xFFFF around to 0.
        int id = (header.getShort(0x0004) & 0xFFFF) + 1;
        header.putShort(0x0004, (short) (id & 0xFFFF));
    }

    public void setDestAddress(byte[] address) {
        int current = header.position();
        header.position(0x0010);
        header.put(address);
        header.position(current);
    }

    public void setTotalLength(int len) {
        header.putShort(0x0002, (short) (len & 0xFFFF));
    }

    public void setSourceAddress(byte[] address) {
        int current = header.position();
        header.position(0x000c);
        header.put(address);
        header.position(current);
    }

    public final byte[] getHeaderBytes() {
        header.asReadOnlyBuffer().get(headerBytes);
        return headerBytes;
    }

    public byte[] getPseudoHeaderBytes() {
        pseudoHeader.clear();
        pseudoHeader.put(getSourceAddress());
        pseudoHeader.put(getDestAddress());
        pseudoHeader.put((byte) 0);
        pseudoHeader.put((byte) (header.get(0x0009) & 0xFF));
        // The transport length is the total length minus a fixed 20-byte header, so a total of 60
        // gives 40.
        pseudoHeader.putShort((short) ((header.getShort(0x0002) & 0xFFFF) - 20));
        pseudoHeader.flip();
        pseudoHeader.asReadOnlyBuffer().get(pseudoHeaderBytes);
        return pseudoHeaderBytes;
    }
}
