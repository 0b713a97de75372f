package inform.agent.replication;

import inform.adt.InformException;

/**
 * Error of applying a received replica; remake adds the failed step and the apply's node message.
 */
public class ApplyException extends InformException {

	public ApplyException(String message) {
		super(message);
	}

	public ApplyException(String message, Throwable cause) {
		super(message, cause);
		detailsFrom(cause);
	}

	@Override
	public ApplyException detail(String text) {
		// The same text is not repeated when an error passes through several levels.
		String current = getDetail();
		// A null text is ignored, and so is a text the detail already contains, so an error
		// passing through several levels does not repeat it.
		if (text != null && (current == null || !current.contains(text)))
			super.detail(text);
		return this;
	}

	/**
	 * An ApplyException without a step gets only the detail; any other error, or a step, gives a
	 * new exception whose message is "step: cause message".
	 */
	public static ApplyException remake(String step, String detail, Throwable ex) {
		// With no new step the same exception is returned, so nesting adds no prefixes:
		// remake(null, d, e) returns e with d added.
		if (ex instanceof ApplyException && step == null)
			return ((ApplyException) ex).detail(detail);
		// Anything else is wrapped in a new exception whose message is the step and the cause's
		// message.
		return new ApplyException(ReplicationException.message(step, ex), ex).detail(detail);
	}
}
