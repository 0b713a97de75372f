package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.mtd.nodes.Node;

/**
 * Регистрация клиента как редактирующего схему (узел запроса); список редактирующих выдает
 * CheckSchemeEdit.
 */
public class RegSchemeEdit extends Request
{
	public RegSchemeEdit( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		Node node = MtdEngine.getValidNode( getNodeID() );
		checkRequestAccess( node, Integer.MIN_VALUE );

		// одна регистрация на узел и сессию клиента
		NodeLock lock = new NodeLock( node.getId(), getSessionID() );
		// The client is kept with the lock so that the list of editors can name it.
		lock.client = client();

		// There is no read-only check, unlike the requests that change nodes.
		MtdEngine.regSchemeEdit( lock );

		sendResult();
	}
}
