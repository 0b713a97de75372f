/*
 * Reads a client id from tagConnectedClientID, kills the session of the connected client with that
 * id and answers tagCmdProcessed. A missing id or an id with no connected client raises an
 * InformException.
 */
package inform.agent.am;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;

/**
 * Request 8: drops the connection of one client, given by its client id (tagConnectedClientID).
 */
public class KillClient extends AMRequest {

	public KillClient(int requestType, int flags) {
		super(requestType, flags);
	}

	@Override
	protected void execute(TaggedReader in, TaggedWriter out) throws Exception {
		int clientId = 0;
		// Kept apart from clientId because 0 is a possible id and cannot mark a missing one.
		boolean hasId = false;
		while (in.next()) {
			if (in.getCurrentTag() == ClientProtocol.tagConnectedClientID) {
				clientId = in.getInt();
				hasId = true;
			}
		}
		if (!hasId)
			throw new InformException("Не указан идентификатор клиента");
		// Only the first client with the id is killed; returning right after the kill stops
		// iterating over the client list.
		for (Client c : ClientSession.getClients()) {
			if (c.getClientId() == clientId) {
				Core.logger.info("Отключение клиента {} по запросу менеджера агентов", clientId);
				c.getSession().kill();
				out.putEmpty(ClientProtocol.tagCmdProcessed);
				return;
			}
		}
		throw new InformException("Клиент " + clientId + " не найден");
	}
}
