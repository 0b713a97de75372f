/*
 * Answers, for each requested node, the ids its dependency lookup returns. Node ids come from the
 * TAG_NODE_ID tags of the request, or from the translated header node when there are none. Each
 * node is answered as TAG_NODE_ID followed by TAG_DEPENDENCIES, which is a little-endian double
 * array.
 */
package inform.agent.mtd.request;

import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Узлы, от которых зависят узлы запроса (на которые они ссылаются).
 * Узлы - тэги 1 запроса, без них - узел заголовка запроса.
 */
public class GetNodesDependency extends Request
{
	static public final int TAG_NODE_ID = 1;
	static public final int TAG_DEPENDENCIES = 2;

	public GetNodesDependency( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// A set is used, so a node id sent twice is looked up and answered only once.
		DoubleSet nodes = new DoubleSet();
		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
			case TAG_NODE_ID:
				nodes.add( in.getDouble() );
				break;
			}
		if( nodes.empty() )
			nodes.add( getTranslatedNodeID() );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		for( Cursor.Double id : nodes )
		{
			Node node = MtdEngine.getValidNode( id.value );
			// Access is checked per node inside the loop. If the check throws, sendResult below is
			// never reached, so no partial answer goes out.
			checkAccess( node, AccessMask.READ );
			out.putDouble( TAG_NODE_ID, node.getId() );
			out.putRaw( TAG_DEPENDENCIES, LittleEndian.doubleArrayToBinary( NodeDependeceEngine.getDependencies( node ) ) );
		}
		result.sendResult();
	}
}
