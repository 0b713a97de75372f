/*
 * Finds the account through GetAccountNodeInfo.readableAccount, which checks the read right when
 * the account belongs to another user. It then asks that account for startupAccount and writes the
 * five startup values of the account returned.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.nodes.AccountNode;

/**
 * Стартовые настройки учетной записи (узел запроса, 0 - текущий пользователь) с учетом
 * наследования от групп. Ответ пуст, если настройки наследуются до самого верха.
 */
public class GetAccountStartup extends Request
{
	static public final int TAG_ROOT_NODE_ID = 1;
	static public final int TAG_START_NODE_ID = 2;
	static public final int TAG_START_NODE_ACTION = 3;
	static public final int TAG_START_SCRIPT_ID = 4;
	static public final int TAG_WEB_START_NODE_ID = 12;

	public GetAccountStartup( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		AccountNode startup = GetAccountNodeInfo.readableAccount( this ).startupAccount();

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		// A null startup account leaves the answer without tags, which is how full inheritance is
		// reported.
		if( startup != null )
		{
			// Node and script ids are written as doubles, and the start action as an int.
			out.putDouble( TAG_ROOT_NODE_ID, startup.startupRootNodeId() );
			out.putDouble( TAG_START_NODE_ID, startup.startupStartNodeId() );
			out.putInt32( TAG_START_NODE_ACTION, startup.startupStartNodeAction() );
			out.putDouble( TAG_START_SCRIPT_ID, startup.startupScriptId() );
			out.putDouble( TAG_WEB_START_NODE_ID, startup.webStartNodeId() );
		}

		result.sendResult();
	}
}
