package inform.agent.mtd;

/**
 * Access right bits of a node ACL. The high bits are the rights checked by the requests; an entry
 * may carry any combination of them.
 */
public class AccessMask {
	/** See the node and read its content. */
	public static final int READ = Integer.MIN_VALUE;
	/** Modify the node. */
	public static final int WRITE = 0x40000000;
	/** Delete the node. */
	public static final int DELETE = 0x20000000;
	/** Add child nodes. */
	public static final int CREATE = 0x10000000;
	/** Execute the node (translated content, SOAP calls). */
	public static final int EXECUTE = 0x08000000;
	/** Read the data behind the node (records, SQL text, documents). */
	public static final int READ_DATA = 0x04000000;
	/** Every right. */
	public static final int FULL_CONTROL = -1;

	/**
	 * True when at least one of the requested bits is not granted.
	 */
	public static boolean accessDenied(int requested, int granted) {
		// Every requested bit must be granted: requesting READ | WRITE with only READ granted is
		// denied. A request of 0 is never denied.
		return (granted & requested) != requested;
	}
}
