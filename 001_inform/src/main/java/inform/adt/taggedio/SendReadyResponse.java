package inform.adt.taggedio;

/**
 * Receives the signal of a SendReadyTaggedWriter that enough has been written to send a part.
 */
public interface SendReadyResponse {
	/**
	 * Called from notifyReady once enough bytes are waiting; the handler may send them and reset
	 * the writer.
	 */
	void notifyReadyToSend() throws Exception;
}
