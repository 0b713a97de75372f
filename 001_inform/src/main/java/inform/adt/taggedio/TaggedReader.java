/*
 * Reads a stream of tagged records. Each record is a tag byte and a one-byte size, or 0xFF
 * followed by a tag byte and a four-byte int size, and then that many payload bytes. getNextTag
 * reads one header and leaves its payload pending. The typed getters check the pending header's
 * tag and size, read the payload and mark it consumed through readed(). A getter that finds no
 * pending header reads one first, and getNextTag skips any payload left unread, so callers may
 * inspect headers before choosing a getter or call getters in sequence. Static helpers probe raw
 * byte arrays without a reader.
 */
package inform.adt.taggedio;

import inform.adt.DateTime;
import inform.adt.LittleEndian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class TaggedReader implements AbstractTaggedReader
{
	private LittleEndianDataInputStream stream;


	public TaggedReader(InputStream dataStream)
	{
		stream = new LittleEndianDataInputStream(dataStream);
	}

	public TaggedReader(byte[] content)
	{
		stream = new LittleEndianDataInputStream(new ByteArrayInputStream(content));
	}

	/**
	 * Looks only at the first header of data. Example: {5, 0} matches tag 5, and {0xFF, 5, 0, 0,
	 * 0, 0} matches tag 5 too, but that extended header cut to five bytes does not.
	 */
	public static boolean containsTag(int tag, byte[] data)
	{
		if (data == null)
			return false;

		// Two bytes is the smallest complete short header: tag plus size.
		if (data.length < 2)
			return false;

		int d0 = ((int)data[0]) & 0xFF;
		if (d0 == tag)
			return true;

		// 0xFF marks an extended header: one-byte tag followed by a four-byte size
		if (d0 == 0xFF)
		{
			if (data.length >= 6)
			{
				int d1 = ((int)data[1]) & 0xFF;
				return d1 == tag;
			}
		}
		
		return false;
	}

	/**
	 * True only when data starts with a tag 201 header and bytes 2 to 7 equal a fixed six-byte
	 * sequence; those offsets follow a two-byte short header.
	 */
	public static boolean containsSignature(byte[] data)
	{
		if (data == null)
			return false;

		if (!containsTag(201, data))
			return false;

		if (data.length < 8)
			return false;

		return (data[2] == 116 && data[3] == 105 && data[4] == 111 && data[5] == 0 && data[6] == 1 && data[7] == 0);
	}


	/**
	 * Walks every top-level record and reports whether number appears. Tag 202 payloads are
	 * searched recursively as nested tagged data; other 4-byte payloads are compared as an int,
	 * 8-byte ones as a double, and other multiples of 8 as double arrays. Payloads of any other
	 * size stay unread and are skipped by the next getNextTag. Example: 3.0 matches a 4-byte
	 * payload holding 3, and a 16-byte payload is checked as two doubles.
	 */
	public static boolean containsNumber(double number, byte[] data) throws IOException, TaggedReaderException
	{
		if (data == null) return false;

		TaggedReader reader = new TaggedReader(new ByteArrayInputStream(data));
		while(reader.getNextTag() != 0)
		{
			if (reader.getCurrentTag() == 202)
			{
				if (containsNumber(number, reader.getRaw()))
				{
					return true;
				}
			}
			else
			{
				switch (reader.getCurrentTagSize())
				{
					case 4:
						// The bound is tested first, so a number above Integer.MAX_VALUE never
						// reaches the int read; equality is exact, so 3.5 never matches an int.
						if (number <= Integer.MAX_VALUE && number == (double)reader.getInt())
							return true;
						break;
			
					case 8:
						if (number == reader.getDouble())
							return true;
						break;
			
					default:
						if (reader.getCurrentTagSize() % 8 == 0)
						{
							double[] numbers = LittleEndian.toDoubleArray(reader.getRaw());
							for(double d : numbers)
							{
								if (d == number)
									return true;
							}
						}
						break;
				}
			}
		}

		return false;
	}

	/**
	 * getNextTag reports end of data as 0, so a stored tag 0 also ends iteration.
	 */
	public boolean next() throws IOException
	{
		return getNextTag() != 0;
	}

	/**
	 * After tagback this returns the same tag again without touching the stream. Otherwise it
	 * skips any pending payload and then parses the next header. End of data at the tag byte
	 * returns 0 with tag and size zeroed.
	 */
	public int getNextTag() throws IOException
	{
		if (reuseCurrent)
		{
			reuseCurrent = false;
			return currentTag;
		}

		if (isTagReady)
			skip();

		isTagReady = true;

		int tag;
		try
		{
			tag = stream.readUnsignedByte();
		}
		catch (EOFException error)
		{
			currentSize = 0;
			currentTag = 0;
			return 0;
		}

		if (tag != 0xFF)
		{
			currentSize = stream.readUnsignedByte();
		}
		else
		{
			tag = stream.readUnsignedByte();
			currentSize = stream.readInt();
			// A negative size can be neither skipped nor allocated, so it is rejected before any
			// getter sees it.
			if (currentSize < 0)
			{
				currentSize = 0;
				currentTag = 0;
				throw new IOException(INVALID_TAG_SIZE_MSG);
			}
		}
		
		currentTag = tag;
		return currentTag;
	}

	private int currentTag;
	public int getCurrentTag()
	{ return currentTag; }

	private int currentSize;
	public int getCurrentTagSize()
	{ return currentSize; }

	/**
	 * With a pending header this discards its payload; with none it reads the next header and
	 * discards that whole record.
	 */
	public void skip() throws IOException
	{
		if (!isTagReady)
			getNextTag();

		stream.skipBytes(currentSize);
		readed();
	}

	/**
	 * Lets a caller peek at a header and hand it back. This is valid only while the payload is
	 * still pending, and readed() cancels it; the assert runs only when assertions are enabled.
	 */
	public void tagback()
	{
		assert(isTagReady);
		reuseCurrent = true;
	}

	public static void throwInvalidFormat() throws TaggedReaderException
	{ throw new TaggedReaderException("Неверный формат потока"); }

	public static void throwInvalidTag() throws TaggedReaderException
	{ throw new TaggedReaderException("Неверный тэг"); }

	public static void throwInvalidTagSize() throws TaggedReaderException
	{ throw new TaggedReaderException("Неверный размер тэга"); }

	/**
	 * Requires tag 201 with a six-byte payload and discards those bytes without checking them.
	 */
	public void getSignature() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != 201 || currentSize != 6)
			throwInvalidFormat();

		stream.skipBytes(6);
		readed();
	}

	/**
	 * Fills the caller's buffer from the pending payload, whatever its tag, if the size equals
	 * data_size exactly.
	 */
	public void getRaw(byte[] data, int data_size) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != data_size)
			throwInvalidTagSize();

		int bytes_readen = read(data, data_size);
		if (bytes_readen < currentSize)
			throw new TaggedReaderException("Неожиданный конец данных");

		readed();
	}

	public void get(int tag, byte[] data, int data_size) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		if (currentSize != data_size)
			throw new TaggedReaderException("Неверный размер тэга");

		int bytes_readen = read(data, currentSize);
		if (bytes_readen < currentSize)
			throw new TaggedReaderException("Неожиданный конец данных");

		readed();
	}

	/**
	 * Only checks the header, which stays pending, so a getter can still read the payload.
	 */
	public void checkCurrentTag(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");
	}

	public void checkCurrentTag(int tag, int tagSize) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		if (currentSize != tagSize)
			throw new TaggedReaderException("Неверный размер тэга");
	}

	/**
	 * Reads a record that has a tag but no payload.
	 */
	public void get(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException(String.format("Неверный тэг: %d вместо %d", currentTag, tag));

		if (currentSize != 0)
			throw new TaggedReaderException("Неверный размер тэга");

		readed();
	}

	/**
	 * An empty payload reads as true and a one-byte payload as nonzero; other sizes throw.
	 * readed() only clears flags, so the byte can still be read after it.
	 */
	public boolean getBoolean() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		readed();
		switch (currentSize)
		{
			case 0:
				return true;

			case 1:
				return stream.readByte() != 0;

			default:
				throwInvalidTagSize();
		}

		return false;
	}

	/**
	 * Like getBoolean, except that an empty payload yields def.
	 */
	public boolean getBooleanDef(boolean def) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		readed();
		switch (currentSize)
		{
			case 0:
				return def;

			case 1:
				return stream.readByte() != 0;

			default:
				throwInvalidTagSize();
		}

		return false;
	}

	public boolean getBoolean(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		readed();
		switch (currentSize)
		{
			case 0:
				return true;

			case 1:
				return stream.readByte() != 0;

			default:
				throwInvalidTagSize();
		}

		return false;
	}

	/**
	 * A failed tag or size check throws before any payload byte is read, so the header stays
	 * pending for another getter or skip.
	 */
	public byte getByte(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		if (currentSize != 1)
			throw new TaggedReaderException("Неверный размер тэга");

		byte val = stream.readByte();
		readed();
		return val;
	}

	public byte getByte() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != 1)
			throw new TaggedReaderException("Неверный размер тэга");

		byte val = stream.readByte();
		readed();
		return val;
	}

	public short getShort() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != 2)
			throw new TaggedReaderException("Неверный размер тэга");

		short val = stream.readShort();
		readed();
		return val;
	}

	public int getInt(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		if (currentSize != 4)
			throw new TaggedReaderException("Неверный размер тэга");

		int val = stream.readInt();
		readed();
		return val;
	}

	public int getInt() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != 4)
			throw new TaggedReaderException("Неверный размер тэга");

		int val = stream.readInt();
		readed();
		return val;
	}

	public long getUnsignedInt() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != 4)
			throw new TaggedReaderException("Неверный размер тэга");

		long val = stream.readUnsignedInt();
		readed();
		return val;
	}

	public long getLong() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != 8)
			throw new TaggedReaderException("Неверный размер тэга");

		long val = stream.readLong();
		readed();
		return val;
	}

	public double getDouble(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		if (currentSize != 8)
			throw new TaggedReaderException("Неверный размер тэга");

		double val = stream.readDouble();
		readed();
		return val;
	}

	public double getDouble() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentSize != 8)
			throw new TaggedReaderException("Неверный размер тэга");

		double val = stream.readDouble();
		readed();
		return val;
	}

	/**
	 * Discards one whole record first, the pending one or else the next, then requires tag 151
	 * holding an 8-byte double.
	 */
	public double getNodeID() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		skip();
		return getDouble(151);
	}

	/**
	 * Same pattern as getNodeID, with tag 163 and a 4-byte int.
	 */
	public int getFieldID() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		skip();
		return getInt(163);
	}

	/**
	 * The stored double goes through DateTime.toUnixTime and the result is used as Date
	 * milliseconds.
	 */
	public Date getDate(int tag) throws IOException, TaggedReaderException
	{
		double dateTimeVal = getDouble(tag);
		return new Date(DateTime.toUnixTime(dateTimeVal));
	}

	public Date getDate() throws IOException, TaggedReaderException
	{
		double dateTimeVal = getDouble();
		return new Date(DateTime.toUnixTime(dateTimeVal));
	}

	public String getAnsi(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		return getAnsi();
	}

	public String getAnsi() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		byte[] data = readData();

		String val = new String(data, TaggedWriter.ANSI);
		readed();
		return val;
	}

	/**
	 * Example: for payload 7, 11, 65 only the third byte is decoded as UTF-8. A payload of just 7,
	 * 11 is not longer than 2 bytes, so both bytes are decoded as ANSI.
	 */
	public String getString() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		byte[] data = readData();
		int bytesRead = data.length;


		// a leading 7, 11 pair marks UTF-8 text; otherwise the bytes are ANSI
		String val;
		if (bytesRead > 2 && data[0] == 7 && data[1] == 11)
			val = new String(data, 2, bytesRead - 2, TaggedWriter.UTF8);
		else
			val = new String(data, TaggedWriter.ANSI);

		readed();
		return val;
	}

	public String getString(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		byte[] data = readData();
		int bytesRead = data.length;

		String val;
		if (bytesRead > 2 && data[0] == 7 && data[1] == 11)
			val = new String(data, 2, bytesRead - 2, TaggedWriter.UTF8);
		else
			val = new String(data, TaggedWriter.ANSI);

		readed();
		return val;
	}

	/**
	 * Unlike getUnicode(), this keeps any trailing null pair in the string.
	 */
	public String getUnicode(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		byte[] data = readData();

		String val = new String(data, TaggedWriter.UTF16LE);
		readed();
		return val;
	}

	public String getUnicode() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		byte[] data = readData();

		// drop a trailing UTF-16 null terminator
		int size = currentSize;
		// Example: a 6-byte payload ending 0, 0 decodes only its first 4 bytes, two UTF-16
		// characters. The size > 1 test keeps the indexes from going negative.
		if (size > 1 && data[size - 1] == 0 && data[size - 2] == 0)
			size -= 2;

		String val = new String(data, 0, size, TaggedWriter.UTF16LE);
		readed();
		return val;
	}

	public InputStream getSubStream() throws IOException, TaggedReaderException
	{
		return new ByteArrayInputStream(getSubStreamData());
	}

	public TaggedReader getSubStreamReader() throws IOException, TaggedReaderException
	{
		return new TaggedReader(getSubStream());
	}

	/**
	 * Always reads a fresh header, so a pending payload is skipped first or a handed-back tag is
	 * reused; the record must be tag 202.
	 */
	public byte[] getSubStreamData() throws IOException, TaggedReaderException
	{
		if (getNextTag() != 202)
			throw new TaggedReaderException("Неверный тэг");

		return getRaw();
	}

	public byte[] getRaw() throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		byte[] data = readData();

		readed();
		return data;
	}

	public byte[] getRaw(int tag) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		if (currentTag != tag)
			throw new TaggedReaderException("Неверный тэг");

		byte[] data = readData();

		readed();
		return data;
	}

	public InputStream getStream() throws IOException, TaggedReaderException
	{
		return new ByteArrayInputStream(getRaw());
	}

	public TaggedReader getStreamReader() throws IOException, TaggedReaderException
	{
		return new TaggedReader(getStream());
	}

	public InputStream getStream(int tag) throws IOException, TaggedReaderException
	{
		return new ByteArrayInputStream(getRaw(tag));
	}

	public TaggedReader getStreamReader(int tag) throws IOException, TaggedReaderException
	{
		return new TaggedReader(getStream(tag));
	}


	/**
	 * Only the stream is replaced; currentTag, currentSize and the pending flags keep their
	 * values.
	 */
	public void reset(InputStream dataStream)
	{
		stream = new LittleEndianDataInputStream(dataStream);
	}

	/**
	 * Reads until data is full or the stream returns -1. A count below data.length means end of
	 * data.
	 */
	protected int read(byte[] data) throws IOException
	{
		int left = data.length, l = 0;

		while (left > 0 && (l = stream.read(data, data.length - left, left)) >= 0)
			left -= l;

		return data.length - left;
	}

	/**
	 * Payloads up to READ_CHUNK_SIZE are read into one exact-size array. Larger ones are gathered
	 * chunk by chunk, so memory grows only with bytes actually present, and an oversized four-byte
	 * size ends in the end-of-data exception rather than one huge allocation. Example: size 20000
	 * reads 8192, 8192, then 3616 bytes.
	 */
	private byte[] readData() throws IOException, TaggedReaderException
	{
		int size = currentSize;
		if (size < 0)
			throw new TaggedReaderException(INVALID_TAG_SIZE_MSG);

		if (size <= READ_CHUNK_SIZE)
		{
			byte[] data = new byte[size];
			if (read(data) < size)
				throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
			return data;
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(READ_CHUNK_SIZE);
		byte[] chunk = new byte[READ_CHUNK_SIZE];
		int left = size;
		while (left > 0)
		{
			int wanted = Math.min(left, chunk.length);
			int n = read(chunk, wanted);
			if (n < wanted)
				throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
			buffer.write(chunk, 0, n);
			left -= n;
		}
		return buffer.toByteArray();
	}

	protected int read(byte[] data, int length) throws IOException
	{
		int left = length;
		int l = 0;

		while (left > 0 && (l = stream.read(data, length - left, left)) >= 0)
			left -= l;

		return length - left;
	}

    /**
     * Copies the pending record's tag and payload to writer unchanged, which consumes the record
     * here.
     */
    public void transferTag(TaggedWriter writer) throws IOException, TaggedReaderException
	{
		if (!isTagReady)
			getNextTag();

		writer.putRaw(currentTag, getRaw());
	}

	/**
	 * True while a header has been read and its payload not yet consumed.
	 */
	private boolean isTagReady;
	private boolean reuseCurrent;

	/**
	 * The payload must already have been read or skipped, because the next getNextTag will not
	 * skip it.
	 */
	private void readed()
	{
		isTagReady = false;
		reuseCurrent = false;
	}

	private static final String INVALID_FORMAT_MSG = "Неверный формат потока";
	private static final String INVALID_TAG_MSG = "Неверный тэг";
	private static final String INVALID_TAG_SIZE_MSG = "Неверный размер тэга";
	private static final String UNEXPECTED_EOF_MSG = "Неожиданный конец данных";
	private static final int READ_CHUNK_SIZE = 8192;
}
