package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.VirtualUser;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Запрос сведений об узле (те же, что GetNodeChildrenInfo дает о дочернем узле), по запросу - с
 * путем к узлу от корневого узла пользователя.
 */
public class GetNodeInfo extends Request
{
	/** Фильтр типов узлов (массив int), как в GetNodeChildrenInfo: влияет на признак дочерних узлов. */
	public static final int TAG_NODE_TYPE_FILTER = 3;
	/** Вернуть путь к узлу. */
	public static final int TAG_NEED_PATH = 5;
	/** Путь к узлу: идентификаторы (double) от корневого узла пользователя до самого узла. */
	public static final int TAG_RESULT_PATH = 67;

	public GetNodeInfo( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		BitSet nodeTypeFilter = null;
		boolean needPath = false;

		TaggedReader in = createRequestContentReader();

		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_NODE_TYPE_FILTER:
					nodeTypeFilter = new BitSet();
					for( int typeId : LittleEndian.toIntArray( in.getRaw() ) )
						nodeTypeFilter.set( typeId );
					// An empty array is treated as no filter at all.
					if( nodeTypeFilter.isEmpty() )
						nodeTypeFilter = null;
					break;
				case TAG_NEED_PATH:
					needPath = true;
					break;
			}

		double nodeId = getTranslatedNodeID();
		Node node = MtdEngine.getNode( nodeId );

		// Only servers whose descriptor uses the user table fall back to a virtual user.
		if( node == null && MtdEngine.serverNode().descriptor().useUserTable )
			node = VirtualUser.getUser( nodeId );

		if( node == null )
			MtdEngine.throwError( nodeId, "не найден" );

		// The owner of the node skips the read-right check.
		if( node.getOwnerId() != getUserID() && AccessMask.accessDenied( AccessMask.READ, security().accessMask( node ) ) )
			throwNodeAccessDenied( nodeId, AccessMask.READ );

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter( result );

		Connector.Metabase connector = new Connector.Metabase( "rq:GetNodeInfo" );

		try
		{
			connector.markAsReadonly();
			node.getNodeInfo( new Node.NodeInfoArg( connector, security(), nodeTypeFilter, out ) );
		}
		finally
		{
			connector.close();
		}

		if( needPath )
		{
			double rootNodeId = getRootNodeID();
			double[] path = node.getNodeIDPath( rootNodeId );

			// A first element other than the user's root means the node lies outside that root, so
			// a route through a link is looked for.
			if( path[0] != rootNodeId )
			{
				// When no link is found, the path is answered as getNodeIDPath gave it.
				double[] symPath = getSymlinkPath( rootNodeId, path, MAX_PATH_DEPTH );
				if( symPath != null )
					path = symPath;
			}

			// The path is packed as little-endian doubles, root first and the node itself last.
			out.putRaw( TAG_RESULT_PATH, LittleEndian.doubleArrayToBinary( path ) );
		}

		out.flush();
		sendResult( result.internalBuffer(), result.size() );
	}

	/**
	 * Путь к последнему узлу path (path - его путь от верхнего предка, не доходящий до rootNodeId)
	 * через символьную ссылку из поддерева rootNodeId: от rootNodeId до ссылки на один из узлов path
	 * и далее по path. Поддерево обходится в ширину, как его видит клиент (ссылка показывает дочерние
	 * узлы своей цели), не глубже maxDepth уровней. null - такой ссылки нет.
	 */
	public static double[] getSymlinkPath( double rootNodeId, double[] path, int maxDepth ) throws InformException
	{
		ArrayList<Step> level = new ArrayList<Step>();
		// The search starts at the root, which has no previous step.
		level.add( new Step( rootNodeId, null ) );

		// дочерние узлы каждого реального узла просматриваются один раз
		DoubleSet expanded = new DoubleSet();

		Connector.Metabase connector = new Connector.Metabase( "GetNodeInfo.getSymlinkPath" );

		try
		{
			connector.markAsReadonly();

			// At most maxDepth levels are scanned; within a level, nodes are taken in the order
			// their parents were.
			for( int depth = 0; depth < maxDepth && !level.isEmpty(); depth++ )
			{
				ArrayList<Step> next = new ArrayList<Step>();

				for( Step step : level )
				{
					Node node = MtdEngine.getNode( step.id );
					BasicNode real = node == null ? null : node.getRefNode();

					if( real == null || !expanded.add( real.getId() ) )
						continue;

					// The children are taken from node itself, since a link shows its target's
					// children.
					for( double childId : node.getChildren( connector ) )
					{
						Node child = MtdEngine.getNode( childId );

						if( child == null )
							continue;

						Step childStep = new Step( childId, step );

						if( child instanceof SymLinkNode )
						{
							BasicNode target = child.getRefNode();

							// The first match in path wins, so the route joins at the highest
							// ancestor reached; the link stands in for that node. Example: path
							// A,B,C and a link L to B under R via X gives R,X,L,C.
							for( int i = 0; target != null && i < path.length; i++ )
								if( path[i] == target.getId() )
									return childStep.toPath( path, i + 1 );
						}

						// Links go into the next level too, so the search also continues through
						// them.
						next.add( childStep );
					}
				}

				level = next;
			}
		}
		finally
		{
			connector.close();
		}

		return null;
	}

	/** Узел на пути обхода и узел, из которого к нему пришли. */
	private static class Step
	{
		Step( double id, Step previous )
		{
			this.id = id;
			this.previous = previous;
			// length counts the nodes from the root of the search; the root itself has length 1.
			this.length = previous == null ? 1 : previous.length + 1;
		}

		/** Путь от корня обхода до этого узла, дополненный хвостом tail начиная с from. */
		double[] toPath( double[] tail, int from )
		{
			// For step L (length 3, via R and X) with tail A,B,C and from 2, the result holds 3 +
			// 3 - 2 = 4 ids: R,X,L,C.
			double[] result = new double[length + tail.length - from];
			System.arraycopy( tail, from, result, length, tail.length - from );
			int i = length;
			for( Step s = this; s != null; s = s.previous )
				result[--i] = s.id;
			return result;
		}

		final double id;
		final Step previous;
		final int length;
	}

	/** Наибольшая глубина поиска пути через ссылки (как в web.rq.NodeInfo). */
	private static final int MAX_PATH_DEPTH = 32;
}
