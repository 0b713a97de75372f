package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;

/**
 * Сведения об узле учетной записи (узел запроса, 0 - текущий пользователь) в форме GetNodeInfo,
 * со свойствами пользователя (тег 42). В отличие от GetNodeInfo находит и пользователей таблицы
 * пользователей, которых нет в дереве.
 */
public class GetAccountNode extends Request
{
	public GetAccountNode( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// Another user's account needs the right to read it; the user's own account needs no
		// right.
		AccountNode account = GetAccountNodeInfo.readableAccount( this );

		RequestResult result = new RequestResult( this );

		Connector.Metabase cnt = new Connector.Metabase( "rq:GetAccountNode" );

		try
		{
			// Marked read-only, since this request only reads.
			cnt.markAsReadonly();

			Node.NodeInfoArg arg = new Node.NodeInfoArg( cnt, security(), null, result.getWriter() );
			arg.options = 0x100; // свойства пользователя

			// The account's information is written straight into the answer.
			account.getNodeInfo( arg );
		}
		finally
		{
			// The connection is closed before the answer is sent.
			cnt.close();
		}

		result.sendResult();
	}
}
