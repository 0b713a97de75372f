package inform.agent.am;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;

import java.util.ArrayList;

/**
 * Request 22: drops the connections of all clients and answers how many were dropped.
 */
public class KillAllClients extends AMRequest {

	public KillAllClients(int requestType, int flags) {
		super(requestType, flags);
	}

	@Override
	protected void execute(TaggedReader in, TaggedWriter out) throws Exception {
		// A copy, since killing a session removes its client from the list.
		ArrayList<Client> clients = new ArrayList<Client>(ClientSession.getClients());
		int count = 0;
		// A failure on one client is logged and skipped, so the others are still dropped; count
		// holds only the kills that did not throw.
		for (Client c : clients) {
			try {
				c.getSession().kill();
				count++;
			} catch (Throwable ex) {
				Core.logger.error(null, ex);
			}
		}
		Core.logger.info("Отключено клиентов по запросу менеджера агентов: {}", count);
		// The answer carries both the number dropped and the processed mark.
		out.putInt32(ClientProtocol.tagAgentClientCount, count);
		out.putEmpty(ClientProtocol.tagCmdProcessed);
	}
}
