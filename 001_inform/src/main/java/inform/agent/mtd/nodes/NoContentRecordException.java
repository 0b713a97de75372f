/*
 * InformException subtype with message-only and message-and-cause constructors, so callers can
 * catch it apart from other failures.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;

public class NoContentRecordException extends InformException {

	public NoContentRecordException(String msg) {
		super(msg);
	}

	public NoContentRecordException(String msg, Throwable ex) {
		super(msg, ex);
	}

}
