/*
 * Writes numbers low byte first to the wrapped stream and counts bytes only in write(int) and
 * write(byte[], int, int). Every other writer reaches the stream through these two, so size()
 * covers them all. With.toBytes runs a writer over an in-memory buffer and returns the bytes it
 * produced.
 */
package inform.adt.taggedio;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A DataOutput that writes numbers in little-endian byte order and counts the bytes written.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream implements DataOutput {
	/**
	 * Raised only after the wrapped write returns, so a write that throws leaves the count
	 * unchanged.
	 */
	private long written;

	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Writes into a DataOutput; toBytes collects what it writes.
	 */
	public static abstract class With {
		public abstract void write(DataOutput stream) throws Throwable;

		public static byte[] toBytes(With writer) throws Throwable {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bytes);
			writer.write(stream);
			// Flushing first pushes anything the filter chain still holds into bytes before they
			// are copied out.
			stream.flush();
			return bytes.toByteArray();
		}
	}

	/**
	 * The number of bytes written through this stream.
	 */
	public long size() {
		return written;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		++written;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passes the whole range to the wrapped stream in one call. Counting len here, not in
		// write(int), counts each byte exactly once.
		out.write(b, off, len);
		written += len;
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}

	@Override
	public void writeByte(int v) throws IOException {
		write(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		// write(int) keeps only the low 8 bits, so v = 0x1234 writes 0x34 and then 0x12.
		write(v);
		write(v >> 8);
	}

	@Override
	public void writeChar(int v) throws IOException {
		writeShort(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	@Override
	public void writeLong(long v) throws IOException {
		// The low half goes first: v = 0x0000000100000002 writes 02 00 00 00 01 00 00 00.
		writeInt((int) v);
		writeInt((int) (v >> 32));
	}

	@Override
	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	@Override
	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * The low byte of each character.
	 */
	@Override
	public void writeBytes(String s) throws IOException {
		// A character above 0xFF keeps only its low byte.
		for (int i = 0; i < s.length(); ++i)
			write(s.charAt(i));
	}

	@Override
	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); ++i)
			writeChar(s.charAt(i));
	}

	/**
	 * A two-byte length, then the UTF-8 bytes.
	 */
	@Override
	public void writeUTF(String s) throws IOException {
		byte[] data = s.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count: "é" gives 2. It is written
		// little-endian, unlike java.io.DataOutputStream.
		writeShort(data.length);
		write(data);
	}

	/**
	 * The UTF-8 bytes alone.
	 */
	public void writeUTF8(String s) throws IOException {
		write(s.getBytes(StandardCharsets.UTF_8));
	}
}
