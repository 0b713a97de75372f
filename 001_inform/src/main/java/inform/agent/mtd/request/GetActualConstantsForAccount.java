package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.replication.ReplTags;

import java.io.IOException;

/**
 * Действующие значения констант учетной записи (узел запроса, 0 - текущий пользователь):
 * тег 19 - id константы, 20 - значение унаследовано, затем теги значения.
 */
public class GetActualConstantsForAccount extends Request
{
	public GetActualConstantsForAccount( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// A request node of 0 means the author of the request, whose own constants are read
		// without a right check.
		double nodeId = getNodeID() != 0D ? getNodeID() : getUserID();

		if( nodeId != getUserID() )
			checkNodeAccess( constantsNode( nodeId ), AccessMask.READ, "Недостаточно прав для чтения констант" );

		sendResult( getActualConstants( nodeId, this ) );
	}

	/**
	 * Константы учетной записи с унаследованными от групп и общими (узел 3); у другого узла
	 * (канал репликации) - его собственные константы и общие. Права host здесь не проверяются:
	 * сценарии и репликация читают константы без проверки, как и ReplicationChanel.
	 */
	public static byte[] getActualConstants( double nodeId, ServerSideHost host ) throws InformException, IOException
	{
		BasicNode node = constantsNode( nodeId );

		// Accounts, including users of the users table, build their constants themselves.
		if( node instanceof AccountNode )
			return ( (AccountNode)node ).getActualConstants();

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( data );
		// The node's own constants are written first. The completed set they fill is passed on to
		// ConstantsNode for the general constants that follow.
		IntegerSet completed = new IntegerSet();

		TaggedReader in = new TaggedReader( node.getContent() );

		while( in.next() )
		{
			// Only the channel's constants tags are read from the node's content; other tags are
			// passed over.
			if( in.getCurrentTag() == ReplTags.TAG_REPL_CHANNEL_CONSTS )
				AccountNode.copyConstants( in.getRaw(), false, out, completed );
		}

		ConstantsNode.getActualContstants( out, completed );

		// Flushed before the bytes are taken, so none stay behind in the writer.
		out.flush();

		return data.toByteArray();
	}

	/**
	 * Учетная запись (в том числе пользователь таблицы пользователей) или иной узел.
	 */
	private static BasicNode constantsNode( double nodeId ) throws InformException
	{
		AccountNode account = MtdEngine.getAccountNode( nodeId );

		// Accounts are looked up first, so that users of the users table are found too.
		return account != null ? account : MtdEngine.getValidTranslatedNode( nodeId );
	}
}
