/*
 * Deletes a node in two stages, after checking DELETE access and that no other lock blocks it. A
 * node that is already a direct child of node 1 is removed permanently through EmptyTrash. Any
 * other node is moved under node 1 by changing the parent of a modifiable clone and committing
 * with updateNodes. Deleting a type 12 node also clears the table directory dependency cache.
 */
package inform.agent.mtd.request;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.Node;

public class DeleteNode extends Request
{
	public DeleteNode( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		double id = getTranslatedNodeID();

		Node node = MtdEngine.getValidNode( id );
		checkNodeAccess( node, AccessMask.DELETE, "Недостаточно прав для удаления узла" );
		
		// A non-null locker blocks deletion, and throwNode raises the error, so nothing below
		// runs.
		LockEngine.Locker locker = LockEngine.getNodeLocker( node.getId(), 0D, client().getSessionId() );

		if( locker != null )
			locker.throwNode( node, "Удаление невозможно" );

		double userId = getUserID();
		Node copy = node.clone( Core.getApplicationId(), NodeStatus.MODIFIED );
		// The type is read before any change, so the cache reset at the end works even after a
		// permanent delete.
		int nodeType = copy.getType();

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			// узел 1 - корзина
			if( copy.getParentId() == 1D )
			{
				EmptyTrash.EmptySingleNode( this, cnt, id );
				// Node 1's children cache is dropped so the removed node no longer shows among its
				// children.
				MtdEngine.getValidNode( 1D ).dropChildrenCache();
			}
			else
			{
				Node.ModifyNodeArg arg = new Node.ModifyNodeArg( this, cnt, NodeStatus.MODIFIED, security() );
				arg.userId = userId;
				arg.sessionId = getSessionID();
				copy = arg.modifyNode( copy );

				// The move is collected in arg, and updateNodes writes it.
				copy.changeParent( 1D, arg );

				copy.setModificationAttributeTime( System.currentTimeMillis() );

				MtdEngine.updateNodes( ssContext, arg );
			}
		}
		finally
		{
			cnt.close();
		}

		if( nodeType == 12 ) // reset dependencies cache
			TableDirectoryDependencis.clearCache();

		sendResult();
	}
}
