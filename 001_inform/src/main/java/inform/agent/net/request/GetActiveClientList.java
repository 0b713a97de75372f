/*
 * Lists the connected clients for the requester. It walks every client known to ClientSession,
 * skips some, and writes one group of tags per remaining client into a single result that is sent
 * once at the end.
 */
package inform.agent.net.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;

import java.net.InetSocketAddress;

/**
 * Список подключенных клиентов. На каждого клиента TAG_CLIENT_ID, затем остальные теги;
 * TAG_USER_ID (3) читает ServerConnection.getConnectedUserIDs.
 */
public class GetActiveClientList extends Request
{
	public static final int TAG_CLIENT_ID = 1;
	public static final int TAG_USER_NAME = 2;
	public static final int TAG_USER_ID = 3;
	public static final int TAG_SESSION_ID = 4;
	public static final int TAG_ADDRESS = 5;
	public static final int TAG_CLIENT_VERSION = 6;

	public GetActiveClientList(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();

		for (Client c : ClientSession.getClients())
		{
			ClientSession session = c.getSession();

			// A client can stay in the list after its session drops, so both checks are needed. A
			// skipped client writes nothing, which keeps TAG_CLIENT_ID at the start of each group.
			if (!c.isLive() || !session.isConnected())
				continue;
			InetSocketAddress address = session.socketAddress();

			out.putInt32(TAG_CLIENT_ID, c.getClientId());
			out.putAnsiIf(TAG_USER_NAME, c.getUserName());
			out.putDouble(TAG_USER_ID, c.getUserId());
			out.putDouble(TAG_SESSION_ID, c.getSessionId());
			// With no known socket address this tag is left out, so readers must not expect it in
			// every group.
			if (address != null)
				out.putAnsi(TAG_ADDRESS, address.getHostString());
			out.putAnsi(TAG_CLIENT_VERSION, c.getVersion().toString());
		}
		result.sendResult();
	}
}
