/*
 * Wraps a TCP header of up to 60 bytes and reads or writes its fields at fixed offsets: ports at 0
 * and 2, sequence at 4, acknowledgement at 8, data offset and flags in the short at 12, window at
 * 14 and checksum at 16. The parse method and the copy constructor fill the buffer and leave its
 * position at 0 and its limit at the header length. The inner TcpOptions reads option bytes
 * through a duplicate of the same buffer and decodes them on first use or when parse copies in a
 * new header. writeOptions writes options after the 20 fixed bytes and updates the data offset,
 * and computeChecksum fills the checksum field.
 */
package jp.co.galsalia.PackeSave.Service;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.net.PacketBuilder;
import app.daldelin.DebugLog;

public class TcpSegment
{
	/**
	 * Direct buffer for outgoing segments, heap buffer otherwise; capacity 60 is the largest
	 * header a 4-bit word count allows (15 × 4).
	 */
	public ByteBuffer header;

	public TcpOptions options;
	/**
	 * True when the header is longer than 20 bytes; getOptions returns null while it is false.
	 */
	public boolean hasOptions;



	/**
	 * Held by the copy constructor while it copies into this segment's buffer.
	 */
	public final Object lock;


	/**
	 * Reused by toString so repeated calls refill one buffer instead of allocating a new one.
	 */
	public StringBuffer description;


	/**
	 * Each instance reads the header of the TcpSegment that created it, so that header must
	 * already be assigned when the constructor runs.
	 */
	public class TcpOptions
	{
		/**
		 * Shares content with header but has its own position and limit; the limit is the header's
		 * limit at construction (60 for a new segment), so bytes past the header length stay
		 * readable through it.
		 */
		public final ByteBuffer optionBuffer;

		/**
		 * Stays false until parse finds option bytes or reset runs; getTimestamp and writeOptions
		 * call parse while it is false.
		 */
		public boolean parsed;

		/**
		 * Set once parse sees a header longer than 20 bytes and cleared only by the constructor;
		 * writeOptions then copies raw option bytes instead of building them.
		 */
		public boolean hasOptionBytes;
		public boolean hasMss;

		/**
		 * Holds 1460 until an MSS option is read.
		 */
		public int maxSegmentSize;
		public boolean hasWindowScale;
		public int windowScale;
		public int sackLength;

		public long timestamp;

		public TcpOptions()
		{
			parsed = false;

			hasOptionBytes = false;
			timestamp = 0;
			maxSegmentSize = 1460;
			windowScale = 0;
			sackLength = 0;
			hasMss = false;
			hasWindowScale = false;
			optionBuffer = header.duplicate();
			((Buffer) optionBuffer).position(20);
		}

		/**
		 * Restores the defaults and marks them parsed, so later getTimestamp calls return these
		 * values without re-reading the header; hasOptionBytes keeps its value.
		 */
		public void reset()
		{
			parsed = true;

			timestamp = 0;
			maxSegmentSize = 1460;
			windowScale = 0;
			sackLength = 0;
			hasMss = false;
			hasWindowScale = false;
			((Buffer) optionBuffer).position(20);
		}
		/**
		 * Keeps our clock value; writeOptions sends no timestamp option, so the peer's value to
		 * echo is not stored.
		 */
		public void setTimestamp(long now, long echo)
		{
			// Keeps the low 32 bits, the width of the TCP timestamp field; for example 0x100000005
			// is stored as 5.
			timestamp = now & 0x0ffffffffL;
		}
		public long getTimestamp()
		{
			// With no option bytes, parse returns early and leaves parsed false, so every call
			// re-checks the length and returns the stored value.
			if (!parsed)
				parse();

			return timestamp;
		}
		/**
		 * Walks the option bytes from offset 20 to the header length one kind byte at a time. Each
		 * known kind checks that its bytes fit before the header end and stops the walk if they do
		 * not. A length byte that differs from the expected size is logged, but the fixed number
		 * of value bytes is still read. End of list and any unknown kind also stop the walk.
		 */
		public final void parse()
		{
			((Buffer) optionBuffer).position(20);
			int headerLen = getHeaderLength();
			if (headerLen - 20 <= 0)
				return;

			hasOptionBytes = true;
			parsed = true;



			// Defaults are restored first so that values from an earlier header do not carry over
			// when this header lacks an option.
			timestamp = 0;
			maxSegmentSize = 1460;
			windowScale = 0;
			sackLength = 0;
			hasMss = false;
			hasWindowScale = false;
			while (optionBuffer.position() < headerLen)
			{
				byte option = optionBuffer.get();

				// end of option list
				if (option == 0)
				{

					break;
				}
				// no-operation
				else if (option == 1)
				{
					continue;
				}
				// maximum segment size
				else if (option == 2)
				{
					// Needs the length byte plus the 2-byte MSS value.
					if (headerLen - optionBuffer.position() < 3)
						break;
					if (4 != optionBuffer.get())
					{
						DebugLog.log(true, this, "KIND_MSS_LENGTH ERROR");
					}
					// Unsigned 16-bit read; for example bytes 0x05 0xB4 give 1460.
					maxSegmentSize = optionBuffer.getShort() & 0x0ffff;
					hasMss = true;
					continue;
				}
				// window scale
				else if (option == 3)
				{
					// Needs the length byte plus the shift count.
					if (headerLen - optionBuffer.position() < 2)
						break;
					if (3 != optionBuffer.get())
					{
						DebugLog.log(true, this, "KIND_WINSCALE_LENGTH ERROR");
					}
					windowScale = optionBuffer.get();
					hasWindowScale = true;
				}
				// SACK permitted
				else if (option == 4)
				{
					// SACK-permitted carries only its length byte.
					if (headerLen - optionBuffer.position() < 1)
						break;
					if (2 != optionBuffer.get())
					{
						DebugLog.log(true, this, "KIND_SACK_LENGTH ERROR");
					}
				}
				// SACK blocks
				else if (option == 5)
				{
					if (headerLen - optionBuffer.position() < 1)
						break;
					// The length byte counts the kind and length bytes as well as the blocks.
					sackLength = Math.max((optionBuffer.get() & 0x0ff) - 2, 0);
					// Clamped to the bytes remaining up to the buffer limit rather than the header
					// length; for example a length byte of 10 gives 8 block bytes. They are read
					// into a scratch buffer only to step past them.
					if (sackLength > optionBuffer.remaining())
					{
						sackLength = optionBuffer.remaining();
					}
					ByteBuffer sackData = ByteBuffer.allocate(sackLength);
					optionBuffer.get(sackData.array(), 0, sackLength);
					continue;
				}
				// timestamps
				else if (option == 8)
				{
					// Needs the length byte plus two 4-byte values: the sender's clock, stored
					// unsigned, and the echoed value, which is skipped.
					if (headerLen - optionBuffer.position() < 9)
						break;
					if (10 != optionBuffer.get())
					{
						DebugLog.log(true, this, "KIND_TS_LENGTH ERROR");
					}
					timestamp = optionBuffer.getInt() & 0x0ffffffffL;
					optionBuffer.getInt();
					continue;
				}
				else
				{
					DebugLog.log(true, this, "UNKNOWN OPTION ERROR,option=" + option);
					break;
				}
			}
		}
	}

	public TcpSegment(boolean isOutgoing)
	{
		header = null;
		options = null;
		hasOptions = false;



		lock = new Object();


		description = null;



		if (isOutgoing)
		{
			header = ByteBuffer.allocateDirect(60);
		}
		else
		{
			header = ByteBuffer.allocate(60);
		}


		// Created after header is assigned, because the TcpOptions constructor duplicates header.
		hasOptions = false;
		options = new TcpOptions();



	}
	/**
	 * Options start unparsed here and decode on first use.
	 */
	public TcpSegment(TcpSegment copyFrom)
	{


		this(false);
		synchronized (lock)
		{
			ByteBuffer copy = copyFrom.header.asReadOnlyBuffer();
			((Buffer) copy).position(0);
			((Buffer) copy).limit(copyFrom.getHeaderLength());
			// Copies bytes 0 up to the source's header length through a read-only view, so the
			// source's position and limit are unchanged; the flip after the lock sets this limit
			// to that length.
			header.put(copy);
		}
		((Buffer) header).flip();
		hasOptions = (getHeaderLength() > 20);



	}
	/**
	 * Adds the pseudo-header checksum and, when a payload range is given, the payload checksum,
	 * folding the sum to 16 bits by adding 1 for any carry (0x1FFFE becomes 0xFFFF). The
	 * complement goes into the checksum field so the following checksum over bytes 0 to limit
	 * includes it, and that result then replaces the field. The header's limit must already equal
	 * the header length.
	 */
	public void computeChecksum(PacketBuilder packet, ByteBuffer data, int srcPos, int srcLen)
	{
		int checksum = 0;

		checksum += PacketBuilder.checksum(packet.getPseudoHeaderBytes());
		if (data != null && srcLen != 0)
		{
			checksum += PacketBuilder.checksumBuffer(data, srcPos, srcLen);
			checksum = (checksum & 0x0ffff) + ((checksum & 0xffff0000) > 0 ? 1 : 0);
			checksum = checksum & 0x0ffff;
		}
		checksum = ~checksum;
		header.putShort(16, (short) (checksum & 0xffff));
		checksum = PacketBuilder.checksumBuffer(header, 0, header.limit());
		header.putShort(16, (short) (checksum & 0xffff));
	}

	/**
	 * Clears the low 9 bits of the short at 12 (NS through FIN) and keeps the data offset and
	 * reserved bits.
	 */
	public void clearFlags()
	{
		short flags = (short) (header.getShort(12) & ~0x01ff);
		header.putShort(12, flags);
	}

	/**
	 * Sets up a bare 20-byte header with a data offset of 5 words; other header bytes keep their
	 * old values until set, and the options object is not touched.
	 */
	public void reset()
	{
		hasOptions = false;
		((Buffer) header).clear();
		((Buffer) header).limit(20);
		setDataOffset(20 / 4);



	}
	public boolean isAck()
	{
		return (getFlags() & 0x10) == 0x10;
	}
	public long getAckNumber()
	{
		return header.getInt(8) & 0x0ffffffffL;
	}
	public int getDestinationPort()
	{
		return header.getShort(2) & 0x0ffff;
	}
	public boolean isFin()
	{
		return (getFlags() & 0x01) == 0x01;
	}
	public final short getFlags()
	{
		return (short) (header.getShort(12) & 0x01ff);
	}
	public TcpOptions getOptions()
	{
		if (hasOptions)
		{
			return options;
		}
		else
		{
			return null;
		}
	}
	public boolean isRst()
	{
		return (getFlags() & 0x04) == 0x04;
	}
	public long getSequenceNumber()
	{
		return header.getInt(4) & 0x0ffffffffL;
	}
	public int getSourcePort()
	{
		return header.getShort(0) & 0x0ffff;
	}
	public int getWindowSize()
	{
		return header.getShort(14) & 0x0ffff;
	}
	/**
	 * The offset nibble counts 4-byte words, so shifting the high nibble right by 2 instead of 4
	 * gives bytes; byte 0x80 gives 32, and 0x50 gives 20.
	 */
	public int getHeaderLength()
	{
		return ((((header.get(12) & 0x0f0) >> 2) & 0x3c));
	}
	/**
	 * Reads through read-only views, so fromBuffer's position is unchanged. The first 20 bytes are
	 * copied before the length is known, and then any option bytes follow. fromBuffer is expected
	 * to hold the whole header after its position.
	 */
	public void parse(ByteBuffer fromBuffer)
	{
		((Buffer) header).clear();
		ByteBuffer headBuffer = fromBuffer.asReadOnlyBuffer();
		((Buffer) headBuffer).limit(fromBuffer.position() + 20);
		header.put(headBuffer);
		int headerLen = getHeaderLength();
		if (headerLen > 20)
		{
			hasOptions = true;
			headBuffer = fromBuffer.asReadOnlyBuffer();
			int optionOffset = fromBuffer.position() + 20;
			((Buffer) headBuffer).position(optionOffset);
			((Buffer) headBuffer).limit(headerLen - 20 + optionOffset);
			header.put(headBuffer);
			// Runs before the flip; it reads through its own duplicate, so header's position does
			// not matter here.
			options.parse();
		}
		else
		{
			hasOptions = false;
		}
		((Buffer) header).flip();



	}
	public void setAckNumber(long ackNumber)
	{
		ackNumber = ackNumber & 0x0ffffffffL;
		header.putInt(8, (int) ackNumber);
	}
	/**
	 * Takes words; 5 becomes 0x5000, ORed with the lower 12 bits of the short at 12 so the flags
	 * are kept.
	 */
	public final void setDataOffset(int dataOffset)
	{
		dataOffset = ((dataOffset << 12) & 0xf000);
		int value = (dataOffset | (short) (header.getShort(12) & 0x0fff));
		header.putShort(12, (short) value);
	}
	/**
	 * The flag argument is a bit mask on the short at 12; 0x12 sets SYN and ACK together, and bits
	 * above 0x1ff would change the data offset.
	 */
	public final void setFlag(short flag, boolean value)
	{
		int flags = header.getShort(12);

		flags = (value ? (flags | flag) : (flags & ~flag));
		header.putShort(12, (short) flags);

	}

	/**
	 * Sets the data offset from the 4-byte words written, and the flip sets the limit to the new
	 * header length. Options holding raw bytes from a parsed header are copied as they are;
	 * otherwise MSS and window scale are built. Both together give 8 bytes, a limit of 28 and a
	 * data offset of 7.
	 */
	public void writeOptions(TcpOptions options)
	{
		if (options == null)
			return;
		if (!options.parsed)
			options.parse();

		int dataOffset = (20 >> 2);
		((Buffer) header).clear();
		((Buffer) header).position(20);
		if (options.hasOptionBytes)
		{
			// The option bytes of the header the options were parsed from.
			int len = ((options.optionBuffer.get(12) & 0x0f0) >> 2) - 20;
			ByteBuffer srcBuffer = options.optionBuffer.asReadOnlyBuffer();
			((Buffer) srcBuffer).position(20);
			((Buffer) srcBuffer).limit(20 + len);
			header.put(srcBuffer);
			// The header's option bytes are whole 4-byte words.
			dataOffset += (len >> 2);
		}
		else
		{
			if (options.hasMss)
			{
				// MSS option: kind 2, length 4
				header.put((byte) 2);
				header.put((byte) 4);
				header.putShort((short) options.maxSegmentSize);
				dataOffset += 1;
			}
			if (options.hasWindowScale)
			{
				// NOP padding, then window scale option: kind 3, length 3
				header.put((byte) 1);
				header.put((byte) 3);
				header.put((byte) 3);
				header.put((byte) options.windowScale);
				dataOffset += 1;
			}
		}
		((Buffer) header).flip();
		setDataOffset(dataOffset);



	}
	/**
	 * Stores the window shifted right by a fixed 6, whatever the window scale option holds, and
	 * capped at 65535; 1,048,576 gives 16384, while 8,388,608 would give 131072 and is capped.
	 */
	public void setWindowSize(long windowSize)
	{
		int ws = (int) (windowSize >> 6);
		if (ws > 0x0ffff)
		{
			ws = 0x0ffff;
		}
		header.putShort(14, (short) (ws & 0x0ffff));
	}

	/**
	 * Flags print from NS down to FIN, each followed by "|", and the last character is dropped
	 * before "]"; with no flags set, that character is the "[" itself. The off field prints the
	 * data offset in words.
	 */
	@Override
	public String toString()
	{
		if (description == null)
			description = new StringBuffer(256);
		else
			description.setLength(0);
		description.append("src=").append(getSourcePort());
		description.append(",dst=").append(getDestinationPort());
		description.append(",seq=").append(getSequenceNumber());
		description.append(",ack=").append(getAckNumber());
		description.append(",[");
		if ((getFlags() & 0x100) == 0x100)
			description.append("NS|");
		if ((getFlags() & 0x80) == 0x80)
			description.append("CWR|");
		if ((getFlags() & 0x40) == 0x40)
			description.append("ECE|");
		if ((getFlags() & 0x20) == 0x20)
			description.append("URG|");
		if (isAck())
			description.append("ACK|");
		if ((getFlags() & 0x08) == 0x08)
			description.append("PSH|");
		if (isRst())
			description.append("RST|");
		if ((getFlags() & 0x02) == 0x02)
			description.append("SYN|");
		if (isFin())
			description.append("FIN|");
		description.setLength(description.length() - 1);
		description.append("]");
		description.append(",win=").append(getWindowSize());
		description.append(",chk=").append(header.getShort(16) & 0x0ffff);
		description.append(",urg=").append(header.getShort(18) & 0x0ffff);
		description.append(",off=").append(((header.get(12) & 0x0f0) >> 4) & 0x0f);
		return description.toString();
	}
	/**
	 * Only the low 32 bits are written; 2^32 + 7 is written as 7.
	 */
	public void setSequenceNumber(long seqNumber)
	{
		seqNumber = seqNumber & 0x0ffffffffL;
		header.putInt(4, (int) seqNumber);
	}
}
