package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

/**
 * A request of the agent manager (built by RequestFactory.createAMRequest): it reads the tagged
 * content the manager sent and answers with tagged content. The tags are those of ClientProtocol.
 */
public abstract class AMRequest {

	public final int requestType;
	public final int flags;

	protected AMRequest(int requestType, int flags) {
		this.requestType = requestType;
		this.flags = flags;
	}

	/**
	 * Runs the request on the content sent by the manager (null for none) and returns the answer.
	 */
	public byte[] execute(byte[] content) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// A null content is read as an empty stream, so subclasses always get a reader and simply
		// see no tags.
		execute(new TaggedReader(content == null ? new byte[0] : content), out);
		// Flushed before the copy so that everything written is in result when toByteArray takes
		// it.
		out.flush();
		return result.toByteArray();
	}

	/**
	 * Reads its parameters from in and writes the answer to out; an exception leaves
	 * execute(byte[]) without a result.
	 */
	protected abstract void execute(TaggedReader in, TaggedWriter out) throws Exception;
}
