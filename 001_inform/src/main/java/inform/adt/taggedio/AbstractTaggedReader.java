package inform.adt.taggedio;

import java.io.IOException;

/**
 * What a protocol handler reads from the current tag, whether it comes from a stream
 * (TaggedReader) or was received whole (TagReader).
 */
public interface AbstractTaggedReader {
	int getCurrentTag();

	void checkCurrentTag(int tag) throws IOException, TaggedReaderException;

	/**
	 * Checks the tag number first, then the exact payload length in bytes.
	 */
	void checkCurrentTag(int tag, int tagSize) throws IOException, TaggedReaderException;

	/**
	 * Checks that the current tag is the stream signature; TagReader wants tag 201 with six bytes.
	 */
	void getSignature() throws IOException, TaggedReaderException;

	int getInt() throws IOException, TaggedReaderException;

	double getDouble() throws IOException, TaggedReaderException;

	String getAnsi() throws IOException, TaggedReaderException;

	byte[] getRaw() throws IOException, TaggedReaderException;

	/**
	 * A tagged reader over the current tag's payload, read as a nested stream.
	 */
	TaggedReader getStreamReader() throws IOException, TaggedReaderException;
}
