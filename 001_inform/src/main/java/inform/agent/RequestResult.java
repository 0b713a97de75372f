package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Buffer for a tagged result of a request: write to getWriter(), then send what was written as a
 * chunk or as the result.
 */
public class RequestResult {

	private static final int DEFAULT_SIZE = 1024;

	private final Request request;
	private final ByteArrayOutputStream buffer;
	private final TaggedWriter writer;

	public RequestResult(Request request) {
		this(request, DEFAULT_SIZE);
	}

	/**
	 * size is the initial capacity of the buffer.
	 */
	public RequestResult(Request request, int size) {
		this.request = request;
		this.buffer = new ByteArrayOutputStream(size);
		this.writer = new TaggedWriter(buffer);
	}

	public TaggedWriter getWriter() {
		return writer;
	}

	/**
	 * Sends what was written as a chunk and empties the buffer.
	 */
	public void sendChunk() throws IOException {
		writer.flush();
		// The buffer is reset only after the send returns, because its array is reused for the
		// next chunk.
		request.sendChunk(buffer.internalBuffer(), buffer.size());
		buffer.reset();
	}

	/**
	 * Sends a chunk only once at least size bytes are written; returns the bytes sent, 0 when none.
	 */
	public int sendChunkIf(int size) throws IOException {
		writer.flush();
		int written = buffer.size();
		// Example: with size 4096 and 3000 bytes written, it returns 0 and keeps the bytes for
		// later.
		if (written < size)
			return 0;
		sendChunk();
		return written;
	}

	/**
	 * Sends what was written as the result.
	 */
	public void sendResult() throws IOException {
		writer.flush();
		// An empty buffer gives a result with optNoContent.
		request.sendResult(buffer.internalBuffer(), buffer.size());
		buffer.reset();
	}
}
