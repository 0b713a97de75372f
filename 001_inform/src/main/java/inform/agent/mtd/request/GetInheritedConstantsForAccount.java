package inform.agent.mtd.request;

import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.mtd.nodes.Node;

/**
 * Значения констант, которые учетная запись (узел запроса, 0 - текущий пользователь) наследует:
 * действующие константы родительской группы, а вне группы - общие (узел 3). Форма ответа та же,
 * что у GetActualConstantsForAccount.
 */
public class GetInheritedConstantsForAccount extends Request
{
	public GetInheritedConstantsForAccount( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// The account comes from GetAccountNodeInfo.readableAccount, so the account checks are
		// done there.
		AccountNode account = GetAccountNodeInfo.readableAccount( this );

		Node parent = MtdEngine.getNode( account.getParentId() );

		// The identity check keeps an account whose parent id is its own from answering its own
		// constants as inherited.
		if( parent instanceof AccountNode && parent != account )
		{
			sendResult( ( (AccountNode)parent ).getActualConstants() );
			return;
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( data );

		// Without a parent group the general constants are written in the same tagged form.
		ConstantsNode.getActualContstants( out, new IntegerSet() );

		out.flush();

		sendResult( data.internalBuffer(), data.size() );
	}
}
