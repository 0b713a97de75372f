package inform.agent.schemes;

/**
 * Chooses the scheme objects to write when a scheme is saved or sent.
 */
public interface SchemeObjectFilter
{
	/**
	 * True keeps the object among those written; false leaves it out.
	 */
	boolean fits(SchemeObject object);
}
