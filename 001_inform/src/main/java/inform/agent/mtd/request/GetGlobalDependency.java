/*
 * Builds a dependency map of the tree. For each node from NodeDependeceEngine that exists and is
 * visible to the requester, it gets the ids that node depends on. It writes them as a TAG_NODE_ID
 * followed by a TAG_DEPENDENCIES holding those ids as binary doubles. Nodes with no dependencies
 * are left out, so each TAG_DEPENDENCIES directly follows its own node's TAG_NODE_ID.
 */
package inform.agent.mtd.request;

import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Карта зависимостей всего дерева (вне корзины): каждый узел, ссылающийся на другие узлы,
 * со списком этих узлов.
 */
public class GetGlobalDependency extends Request
{
	static public final int TAG_NODE_ID = 1;
	static public final int TAG_DEPENDENCIES = 2;

	public GetGlobalDependency( RequestHeader rq )
	{
		super( rq, RequestDuration.LONG );
	}

	public void execute() throws Throwable
	{
		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		Connector.Metabase connector = new Connector.Metabase( "rq:GetGlobalDependency" );
		try
		{
			connector.markAsReadonly();
			for( Cursor.Double id : NodeDependeceEngine.getTreeNodes( connector ) )
			{
				idle();
				Node node = MtdEngine.getNode( id.value );
				if( node == null || !NodeDependeceEngine.isVisible( this, node ) )
					continue;
				double[] refs = NodeDependeceEngine.getDependencies( node );
				if( refs.length == 0 )
					continue;
				out.putDouble( TAG_NODE_ID, node.getId() );
				// The array is packed by LittleEndian.doubleArrayToBinary, so its byte length is
				// eight times the number of ids.
				out.putRaw( TAG_DEPENDENCIES, LittleEndian.doubleArrayToBinary( refs ) );
			}
		}
		finally
		{
			connector.close();
		}
		result.sendResult();
	}
}
