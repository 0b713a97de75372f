package inform.agent.mtd;

/**
 * Source of a node's content in binary and/or DSL text form.
 */
public interface NodeContentProvider {
	/**
	 * Kinds of content provider; only the working copy is defined.
	 */
	enum Type {
		WorkingCopy
	}

	byte[] getBinaryContent();

	String getDslContent();
}
