package inform.agent.web.data;

/**
 * Told of each record of a {@link Datamodel} that it enumerates.
 */
public interface DatamodelCallback {
	/** The datasets of the datamodel stand on the next record. */
	void datamodelStep() throws Exception;
}
