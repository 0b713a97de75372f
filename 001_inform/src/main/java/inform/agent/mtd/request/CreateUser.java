/*
 * Creates a user node from request content. When the server descriptor enables a user table and
 * that table is enabled, the user is inserted there with a fresh id, and that id is returned
 * without touching the node tree. Otherwise it resolves the parent and checks CREATE access. It
 * then builds a type 3 node record with owner, session, time and order number, creates the node
 * instance and writes it on a metabase connection. The new id is returned under tag 1.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;

public class CreateUser extends Request
{
	public CreateUser( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();

		double parentNodeId = 0D;
		String name = "";

		// Reading stops at tag 0.
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case 3: // родительский узел
					parentNodeId = in.getDouble();
					break;
				case 4:
				// Tags 4 and 33 both set the name, and if both appear the later one wins.
				case 33: // имя узла
					name = in.getAnsi();
					break;
			}
		}

		// Also rejects a request that sent no name tag at all.
		if( name.isEmpty() )
			throw new InformException( "Не задано имя пользователя" );

		Node node;

		// The id is generated before the branch, so the user-table path and the node path both
		// return a fresh id.
		double nodeId = Core.generateId();

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		if( MtdEngine.serverNode().descriptor().useUserTable )
		{
			UsersTable usersTable = new UsersTable();

			if( usersTable.enabled() )
			{
				usersTable.insertUser( ssContext, this, nodeId, name, parentNodeId );

				out.putDouble( 1, nodeId );

				result.sendResult();

				return;
			}
		}

		if( nodeId != 0D && MtdEngine.getNode( nodeId ) != null )
			throw new InformException( "Узел с таким id уже существует" );

		// Zero or an absent parent means the root. The user-table branch above receives the raw
		// value instead.
		if( parentNodeId == 0D )
			parentNodeId = getRootNodeID();

		BasicNode parent = MtdEngine.getValidTranslatedNode( parentNodeId );
		checkNodeAccess( parent, AccessMask.CREATE, "Недостаточно прав для добавления узла" );

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			// вставляем новое имя
			name = parent.getNewChildName( cnt, name );
			parentNodeId = parent.getId();

			NodeRecord record = new NodeRecord( NodeStatus.MODIFIED );

			record.setId( nodeId );
			record.setParentId( parentNodeId );
			record.setType( 3 ); // пользователь
			record.setDescription( "" );
			record.setOwnerId( getUserID() );
			record.setModificationUserId( getUserID() );
			record.setSessionId( getSessionID() );
			record.setCreationTime( System.currentTimeMillis() );
			record.setOrderNo( parent.getNewOrderNo( cnt ) );

			node = MtdCache.createNodeInstance( record );
			assert node != null;

			Node.CreationArg arg = new Node.CreationArg();
			arg.name = name;
			node.afterCreateNew( arg );

			node.setModificationAttributeTime( System.currentTimeMillis() );

			// The id is written before createNewNode, but if creation throws, the result is never
			// sent.
			out.putDouble( 1, node.getId() );

			try
			{
				MtdEngine.createNewNode( null, cnt, node, null );
			}
			catch( SQLException ex )
			{
				// SQL failures are wrapped with a message, and the finally block still closes the
				// connection.
				throw InformException.wrap( ex, "Ошибка создания узла" );
			}
		}
		finally
		{
			cnt.close();
		}

		result.sendResult();
	}
}
