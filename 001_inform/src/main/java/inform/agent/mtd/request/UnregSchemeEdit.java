/*
 * Ends this session's scheme edit registration for the request's node by giving MtdEngine a
 * NodeLock built from node id and session id, then answers empty.
 */
package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;

/**
 * Снятие регистрации клиента как редактирующего схему (см. RegSchemeEdit).
 */
public class UnregSchemeEdit extends Request
{
	public UnregSchemeEdit( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		MtdEngine.unregSchemeEdit( new NodeLock( getNodeID(), getSessionID() ) );

		sendResult();
	}
}
