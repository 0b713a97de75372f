package inform.agent.schemes;

import inform.agent.Request;

/**
 * Opens a transaction: the commands up to the matching EndTransactionCommand are applied together
 * or not at all (see SchemeModificationRequest). It changes nothing by itself.
 */
class StartTransactionCommand extends ModificationCommand {

	/**
	 * Only logs; the commands are grouped by SchemeModificationRequest, not here.
	 */
	@Override
	public void run(Scheme scheme, Request request) {
		log("Transaction started");
	}

	/**
	 * Allowed on any scheme, since it changes nothing.
	 */
	@Override
	boolean isModificationAllowed(Scheme scheme) {
		return true;
	}

}
