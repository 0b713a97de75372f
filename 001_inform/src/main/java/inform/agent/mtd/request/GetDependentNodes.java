/*
 * Lists the nodes that depend on the request's node after a read check on it. It walks every tree
 * node id that NodeDependeceEngine returns and skips nodes that are missing or not visible to the
 * requester. Each dependent node's id is written as TAG_NODE_ID into an in-memory buffer, which is
 * sent once the connector is closed.
 */
package inform.agent.mtd.request;

import inform.adt.collections.Cursor;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;

/**
 * Узлы, зависящие от узла запроса (ссылающиеся на него), вне корзины.
 */
public class GetDependentNodes extends Request
{
	static public final int TAG_NODE_ID = 1;

	public GetDependentNodes( RequestHeader rq )
	{
		// LONG because every node of the tree is visited.
		super( rq, RequestDuration.LONG );
	}

	public void execute() throws Throwable
	{
		double nodeId = getTranslatedNodeID();
		checkAccess( MtdEngine.getValidNode( nodeId ), AccessMask.READ );

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( result );
		Connector.Metabase connector = new Connector.Metabase( "rq:GetDependentNodes" );
		try
		{
			connector.markAsReadonly();
			for( Cursor.Double id : NodeDependeceEngine.getTreeNodes( connector ) )
			{
				idle();
				Node node = MtdEngine.getNode( id.value );
				if( node == null || !NodeDependeceEngine.isVisible( this, node ) )
					continue;
				// enumerateDependedOn of a link answers for its target, the link itself depends on the target
				if( node instanceof SymLinkNode )
				{
					// A link counts as dependent only when it points directly at the requested
					// node.
					if( node.getRefNodeId() == nodeId )
						out.putDouble( TAG_NODE_ID, node.getId() );
				}
				else
					node.enumerateDependedOn( nodeId, connector, TAG_NODE_ID, out );
			}
		}
		finally
		{
			connector.close();
		}
		out.flush();
		sendResult( result.internalBuffer(), result.size() );
	}
}
