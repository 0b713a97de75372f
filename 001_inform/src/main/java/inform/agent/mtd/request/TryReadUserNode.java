/*
 * Rereads one user node from the metabase into the metadata cache and answers with its node info,
 * including user properties. The node's rows are synced into the cache with a time taken before
 * the query, and the connection is committed. The virtual user entry is invalidated, and only then
 * is the user looked up in the cache. This order means both the access check and the answer use
 * the refreshed data.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;

/**
 * Попытка прочитать пользователя, заданного узлом запроса, заново из метабазы (или из таблицы
 * пользователей): он мог быть создан или изменен другим агентом. Отвечает сведениями об узле
 * пользователя со свойствами пользователя; пустой ответ - такого пользователя нет или он
 * недоступен.
 */
public class TryReadUserNode extends Request
{
	public TryReadUserNode( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		double userId = getNodeID();

		Connector.Metabase connector = new Connector.Metabase( "rq:TryReadUserNode" );

		try
		{
			DatabaseConnection connection = connector.connection();
			long time = System.currentTimeMillis();
			ClosableResult rows = MetadataNodeReader.getResultSetForNode( ssContext, userId, connection, false );

			try
			{
				MtdEngine.sync( rows, time, MtdEngine.getMtdCache() );
			}
			finally
			{
				// Closed even when the sync throws; the connector has its own outer finally.
				rows.close();
			}

			connection.commit();

			VirtualUser.invalidateUser( userId );

			UserNode user = MtdEngine.getUserNode( userId );

			// The owner of the user node gets the answer even without read access; otherwise a
			// missing and an unreadable user both get the same empty result.
			if( user == null || ( user.getOwnerId() != getUserID() && AccessMask.accessDenied( AccessMask.READ, security().accessMask( user ) ) ) )
			{
				sendResult();
				return;
			}

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter( result );

			Node.NodeInfoArg arg = new Node.NodeInfoArg( connector, security(), null, out );
			arg.options = 0x100; // свойства пользователя
			user.getNodeInfo( arg );

			out.flush();
			sendResult( result.internalBuffer(), result.size() );
		}
		finally
		{
			connector.close();
		}
	}
}
