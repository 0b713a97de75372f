package inform.agent.mtd.request;

/**
 * Why a node copy was made: modified in place, or copied as a new node.
 */
public enum NodeStatus
{
	/**
	 * Used by every request here that changes an existing node in place.
	 */
	MODIFIED,
	COPIED
}
