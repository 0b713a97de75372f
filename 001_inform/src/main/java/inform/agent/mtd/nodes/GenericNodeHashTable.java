package inform.agent.mtd.nodes;

/**
 * Lookup of nodes by id and by ident name.
 */
public interface GenericNodeHashTable {

	/**
	 * Returns null when there is no node with the id.
	 */
	Node get(double id);

	/**
	 * Returns null when no node has the ident name.
	 */
	Node getByIdent(String ident);
}
