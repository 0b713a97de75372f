/*
 * Writes typed values as tagged records to a stream wrapped in LittleEndianDataOutputStream. Each
 * put method calls writeTagHeader with the tag and the payload length, then writes exactly that
 * many payload bytes, so records follow one another in call order. Strings go out as Cp1251 bytes
 * when that encoding keeps them intact, and otherwise as UTF-8 behind a two-byte marker.
 */
package inform.adt.taggedio;

import inform.adt.DateTime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

public class TaggedWriter {
	protected static final byte MAJOR_VERSION = 1;
	protected static final byte MINOR_VERSION = 0;

	public static final int MAX_SHORT_TAG_SIZE = 0xf0;
	public static final int MIN_TAG_SIZE = 0x02;
	public static final int MIN_LONG_TAG_SIZE = 0xf6;
	public static final int SHORT_HEADER_SIZE = 2;
	public static final int LONG_HEADER_SIZE = 6;

	public static final java.nio.charset.Charset ANSI = Charset.forName("Cp1251");
	public static final java.nio.charset.Charset UTF8 = Charset.forName("UTF8");
        public static final java.nio.charset.Charset UTF16LE = Charset.forName("UTF-16LE");

	protected static final byte COMPACT_PREFIX1 = 0x07;
	protected static final byte COMPACT_PREFIX2 = 0x0b;

	protected LittleEndianDataOutputStream stream;

	public TaggedWriter(OutputStream dataStream) {
		stream = new LittleEndianDataOutputStream(dataStream);
	}

	/**
	 * Payloads up to 240 bytes get a 2-byte header of tag and size. Larger ones get 0xff, the tag
	 * and an int size, 6 bytes in all, so size 240 uses the short form and 241 the long one.
	 */
	protected void writeTagHeader(int tag, int dataSize)
			throws IOException {
		if (dataSize <= MAX_SHORT_TAG_SIZE) {
			stream.writeByte(tag);
			stream.writeByte((byte) dataSize);
		} else {
			stream.writeByte((byte) 0xff);
			stream.writeByte((byte) tag);
			stream.writeInt(dataSize);
		}
	}

	/**
	 * size, not data.length, sets both the header length and how many bytes of data are written.
	 */
	public void putRaw(int tag, byte[] data, int size) throws IOException {
		writeTagHeader(tag, size);

		if (data != null && size != 0) {
			stream.write(data, 0, size);
		}
	}

	public void putRaw(int tag, byte[] data) throws IOException {
		// A null array becomes a zero-length record.
		if (data == null) {
			putEmpty(tag);
		} else {
			putRaw(tag, data, data.length);
		}
	}

	public void putRaw(int tag, ByteArrayOutputStream data) throws IOException {
		putRaw(tag, data.internalBuffer(), data.size());
	}

	public void putIntArray(int tag, int[] data) throws IOException {
		// The payload is four bytes per element, so three ints give a 12-byte payload.
		writeTagHeader(tag, data.length * 4);
		for (int i = 0; i < data.length; ++i) {
			stream.writeInt(data[i]);
		}
	}

	public void putEmpty(int tag) throws IOException {
		writeTagHeader(tag, 0);
	}

	public void putInt08(int tag, byte val) throws IOException {
		writeTagHeader(tag, 1);
		stream.writeByte(val);
	}

	public void putInt16(int tag, short val) throws IOException {
		writeTagHeader(tag, 2);
		stream.writeShort(val);
	}

	public void putInt32(int tag, int val) throws IOException {
		writeTagHeader(tag, 4);
		stream.writeInt(val);
	}

	public void putInt64(int tag, long val) throws IOException {
		writeTagHeader(tag, 8);
		stream.writeLong(val);
	}

	public void putLong(int tag, long val) throws IOException {
		writeTagHeader(tag, 8);
		stream.writeLong(val);
	}

	public void putDouble(int tag, double val) throws IOException {
		writeTagHeader(tag, 8);
		stream.writeDouble(val);
	}

	public void putDate(int tag, Date v) throws IOException {
		// The milliseconds from getTime() go through DateTime.fromUnixTime and are stored as an
		// 8-byte double.
		putDouble(tag, DateTime.fromUnixTime(v.getTime()));
	}

	public void putString(int tag, String val) throws IOException {
		// Cp1251 round trip: if the string comes back unchanged, its bytes are written as they
		// are, so "abc" becomes a 3-byte record.
		byte[] data = val.getBytes(ANSI);
		String revertVal = new String(data, ANSI);
		if (revertVal.equals(val)) {
			putRaw(tag, data);
		} else {
			// Here some character had no Cp1251 form. The payload is 0x07 0x0b followed by UTF-8,
			// so a single 3-byte UTF-8 character gives a size of 5.
			byte[] utf8val = val.getBytes(UTF8);
			int dataSize = utf8val.length + 2;
			writeTagHeader(tag, dataSize);
			stream.writeByte(COMPACT_PREFIX1);
			stream.writeByte(COMPACT_PREFIX2);
			stream.write(utf8val);
		}

	}

	public void putBool(int tag, boolean val) throws IOException {
		putInt08(tag, (byte) (val ? 1 : 0));
	}

	public void putAnsiNull(int tag, String val) throws IOException {
		if (val == null) {
			putEmpty(tag);
		} else {
			putAnsi(tag, val);
		}
	}

	public void putAnsi(int tag, String val) throws IOException {
		byte[] data = val.getBytes(ANSI);
		putRaw(tag, data);
	}

	public void putAnsiIf(int tag, String val) throws IOException {
		// Unlike putAnsiNull, null or empty text writes no record at all.
		if (val == null || val.isEmpty()) {
			return;
		} else {
			putAnsi(tag, val);
		}
	}

	public void putUnicode(int tag, String val) throws IOException {
		byte[] data = val.getBytes(UTF16LE);
		putRaw(tag, data);
	}

	public void putSignature() throws IOException {
		// The payload is 6 bytes: "tio", a zero byte, then the major and minor version.
		// LONG_HEADER_SIZE serves here only as the payload length, and the header itself takes the
		// short form.
		writeTagHeader(201, LONG_HEADER_SIZE);
		String tio = "tio";
		byte data[] = tio.getBytes(ANSI);
		stream.write(data);
		stream.writeByte(0x00);
		stream.writeByte(MAJOR_VERSION);
		stream.writeByte(MINOR_VERSION);
	}

        public void flush() throws IOException {
		stream.flush();
	}

	public void reset(OutputStream dataStream) throws IOException {
		// Flushing first sends any buffered bytes to the old stream before it is replaced.
		flush();
		stream = new LittleEndianDataOutputStream(dataStream);
	}

	public void notifyReady() throws Exception { }

}
