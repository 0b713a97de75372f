package inform.adt.taggedio;

import inform.adt.LittleEndian;

/**
 * One tag received whole: its number and its payload. The payload can be read any number of
 * times.
 */
public class TagReader implements AbstractTaggedReader {
	private final int tag;
	private final byte[] data;

	public TagReader(int tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	public TagReader(TagReader source) {
		// This copy gets its own payload array; the two-argument constructor keeps the array it is
		// given.
		this(source.tag, source.data.clone());
	}

	public int getTag() {
		return tag;
	}

	@Override
	public int getCurrentTag() {
		return tag;
	}

	@Override
	public void checkCurrentTag(int tag) throws TaggedReaderException {
		if (this.tag != tag)
			TaggedReader.throwInvalidTag();
	}

	@Override
	public void checkCurrentTag(int tag, int tagSize) throws TaggedReaderException {
		checkCurrentTag(tag);
		checkSize(tagSize);
	}

	private void checkSize(int size) throws TaggedReaderException {
		if (data.length != size)
			TaggedReader.throwInvalidTagSize();
	}

	/**
	 * Checks a tag 201 of six bytes, as TaggedReader.getSignature does.
	 */
	@Override
	public void getSignature() throws TaggedReaderException {
		if (tag != 201 || data.length != 6)
			TaggedReader.throwInvalidFormat();
	}

	@Override
	public int getInt() throws TaggedReaderException {
		checkSize(4);
		// The payload must be exactly four bytes, read little-endian.
		return LittleEndian.getInt(data, 0);
	}

	@Override
	public double getDouble() throws TaggedReaderException {
		checkSize(8);
		return LittleEndian.getDouble(data, 0);
	}

	@Override
	public String getAnsi() {
		// Decodes the whole payload, of any length.
		return new String(data, TaggedWriter.ANSI);
	}

	@Override
	public byte[] getRaw() {
		// The stored array itself; changes to it show in later reads.
		return data;
	}

	/**
	 * Copies the payload into data, which must have exactly its size.
	 */
	public void getRaw(byte[] data, int size) throws TaggedReaderException {
		// The payload must be exactly size bytes long, and data must hold at least that many.
		checkSize(size);
		System.arraycopy(this.data, 0, data, 0, size);
	}

	@Override
	public TaggedReader getStreamReader() {
		// A new reader on each call, starting at the beginning of the payload.
		return new TaggedReader(data);
	}
}
