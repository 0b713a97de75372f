package inform.agent;

import inform.adt.InformException;

/**
 * Thrown from idle() when the work was cancelled (by the client, the agent stopping or a lost
 * connection); the detail tells why. Handlers let it pass instead of treating it as a failure.
 */
public class CancelRequestException extends InformException {
	public CancelRequestException() {
		// Every instance carries this same message.
		super("Запрос отменен");
	}
}
