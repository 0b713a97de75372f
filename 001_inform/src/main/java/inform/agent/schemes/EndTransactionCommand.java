package inform.agent.schemes;

import inform.agent.Request;

/**
 * Closes the transaction opened by StartTransactionCommand. It changes nothing by itself.
 */
class EndTransactionCommand extends ModificationCommand {

	@Override
	public void run(Scheme scheme, Request request) {
		log("Transaction ended");
	}

	@Override
	boolean isModificationAllowed(Scheme scheme) {
		// Always allowed, because it changes nothing and so cannot conflict.
		return true;
	}

}
