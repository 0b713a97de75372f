package inform.agent.replication;

import inform.adt.InformException;

/**
 * Error of building or sending a replica. remake adds the failed step and the replication's log
 * info to an error, so the journal and the caller see where the run stopped.
 */
public class ReplicationException extends InformException {

	public ReplicationException(String message) {
		super(message);
	}

	public ReplicationException(String message, Throwable cause) {
		super(message, cause);
		detailsFrom(cause);
	}

	@Override
	public ReplicationException detail(String text) {
		// The same text is not repeated when an error passes through several levels.
		String current = getDetail();
		if (text != null && (current == null || !current.contains(text)))
			super.detail(text);
		return this;
	}

	/**
	 * A ReplicationException without a step gets only the detail; any other error, or a step, gives
	 * a new exception whose message is "step: cause message".
	 */
	public static ReplicationException remake(String step, String detail, Throwable ex) {
		// A step always causes a wrap, so that its prefix reaches the message.
		if (ex instanceof ReplicationException && step == null)
			return ((ReplicationException) ex).detail(detail);
		return new ReplicationException(message(step, ex), ex).detail(detail);
	}

	/**
	 * Falls back to toString when the cause has no message, so the text at least names the
	 * exception class. A blank step adds no prefix; step " load " with message "timeout" gives
	 * "load: timeout".
	 */
	static String message(String step, Throwable ex) {
		String text = ex.getMessage();
		if (text == null || text.isEmpty())
			text = ex.toString();
		if (step == null || step.trim().isEmpty())
			return text;
		return step.trim() + ": " + text;
	}
}
