package inform.adt.taggedio;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbers in little-endian byte order; the end of the stream inside a number is an
 * EOFException.
 */
public class LittleEndianDataInputStream extends FilterInputStream {
	/**
	 * Scratch space reused by every read; only the first 2, 4 or 8 bytes are used.
	 */
	private final byte[] buffer = new byte[8];

	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	private void readFully(int length) throws IOException {
		int offset = 0;
		while (offset < length) {
			// read() may return fewer bytes than asked, so the loop repeats until length bytes are
			// in.
			int l = in.read(buffer, offset, length - offset);
			if (l < 0)
				throw new EOFException();
			offset += l;
		}
	}

	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public short readShort() throws IOException {
		readFully(2);
		// The & 0xFF masks stop sign extension: bytes 0x34, 0x12 give 0x1234, and 0xFF does not
		// turn into -1.
		return (short) ((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8);
	}

	public int readInt() throws IOException {
		readFully(4);
		return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
	}

	public long readUnsignedInt() throws IOException {
		// Reads the four bytes as unsigned: all four 0xFF give 4294967295, not -1.
		return readInt() & 0xFFFFFFFFL;
	}

	public long readLong() throws IOException {
		// The low word comes first in the stream. It is read unsigned so its top bit does not
		// spill into the high half.
		long low = readUnsignedInt();
		return low | ((long) readInt() << 32);
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Skips up to n bytes, fewer only at the end of the stream; returns the count skipped.
	 */
	public int skipBytes(int n) throws IOException {
		int done = 0;
		while (done < n) {
			// skip() may return 0 before the end; a single read() tells the end apart from a
			// stall.
			long l = in.skip(n - done);
			if (l <= 0) {
				if (in.read() < 0)
					break;
				l = 1;
			}
			done += (int) l;
		}
		return done;
	}
}
