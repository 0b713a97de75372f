/*
 * Turns the request tags into search criteria in SearchMetatreeNodeData and, when a request node
 * is given, limits the search to its subtree built from metabase parent-child data. It then
 * queries the metabase in portions until data.sliceCount reaches 0. For each found node the user
 * owns or may read, it writes node info into one result. A read-only connection is committed and
 * closed before the answer is sent.
 */
package inform.agent.mtd.request;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.SearchMetatreeNodeData;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;

/**
 * Поиск узлов дерева метаданных по имени (идентификатору, описанию), типам и датам в поддереве
 * узла запроса (без узла - в поддереве корневого узла пользователя). Ответ - сведения о найденных
 * узлах, как у GetNodeChildrenInfo.
 */
public class SearchMetatreeNode extends Request
{
	static public final int TAG_NODE_TYPES = 2;
	static public final int TAG_NAME = 4;
	static public final int TAG_STRICT = 5;
	static public final int TAG_DATE_MASK = 6;
	static public final int TAG_BEGIN_DATE = 7;
	static public final int TAG_END_DATE = 8;

	public SearchMetatreeNode( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		SearchMetatreeNodeData data = new SearchMetatreeNodeData();
		// name and types stay null when their tags are absent and are passed to the setters as
		// null.
		String name = null;
		int[] types = null;
		int dateMask = 0;
		double beginDate = 0, endDate = 0;
		// These flags separate absent dates from a date value of 0.
		boolean hasBeginDate = false, hasEndDate = false;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_NODE_TYPES:
					types = LittleEndian.toIntArray( in.getRaw() );
					break;
				case TAG_NAME:
					name = in.getString();
					break;
				case TAG_STRICT:
					data.strict = in.getBoolean();
					break;
				case TAG_DATE_MASK:
					dateMask = in.getInt();
					break;
				case TAG_BEGIN_DATE:
					beginDate = in.getDouble();
					hasBeginDate = true;
					break;
				case TAG_END_DATE:
					endDate = in.getDouble();
					hasEndDate = true;
					break;
			}

		// strict задается до имени, маска - до дат; маска без дат не применяется
		data.setName( name );
		data.setNodeTypes( types );
		// For example, a mask sent with no date tags is dropped. A begin date alone sets the mask
		// and begin date, and the end date is left as it was.
		if( hasBeginDate || hasEndDate )
			data.setDateMask( dateMask );
		if( hasBeginDate )
			data.setBeginDate( beginDate );
		if( hasEndDate )
			data.setEndDate( endDate );

		// 0 means no request node. Then no node slice is set.
		double rootId = getTranslatedNodeID();
		if( rootId != 0 )
			MtdEngine.getValidNode( rootId );

		double userId = getUserID();
		RequestResult result = new RequestResult( this );
		Connector.Metabase cnt = new Connector.Metabase( "rq:SearchMetatreeNode" );
		try
		{
			cnt.markAsReadonly();
			DatabaseConnection connection = cnt.connection();

			// The subtree is built on the same connection as the search.
			if( rootId != 0 )
				data.setNodeSlice( getSubtree( connection, rootId ) );

			Node.NodeInfoArg arg = new Node.NodeInfoArg( cnt, security(), null, result.getWriter() );

			// поддерево запрашивается частями (см. MetadataNodeReader.getResultSetForSearch)
			do
			{
				idle();
				ClosableResult found = MetadataNodeReader.getResultSetForSearch( ssContext, data, connection );
				try
				{
					ResultSet rs = found.getResultSet();
					while( rs.next() )
					{
						// Column 1 is the node id. Ids with no node in MtdEngine are skipped.
						Node node = MtdEngine.getNode( rs.getDouble( 1 ) );
						if( node == null )
							continue;
						int accessMask = security().accessMask( node );
						// A node is listed if the user owns it or READ is not denied. This is the
						// same rule NodeDependeceEngine.isVisible applies.
						if( node.getOwnerId() == userId || !AccessMask.accessDenied( AccessMask.READ, accessMask ) )
							node.getNodeInfo( arg );
					}
				}
				finally
				{
					// Each portion's result set is closed before the next query, even if writing
					// node info fails.
					found.close();
				}
			}
			while( data.sliceCount > 0 );

			// The commit closes the read-only transaction. An exception skips it, and the finally
			// block only closes the connector.
			connection.commit();
		}
		finally
		{
			cnt.close();
		}

		result.sendResult();
	}

	/**
	 * Узел и все его потомки по данным метабазы.
	 */
	private DoubleList getSubtree( DatabaseConnection connection, double rootId ) throws SQLException
	{
		// Builds a breadth-first list from the children map that fillNodePathInfo fills. The
		// DoubleDoubleMap it also fills is not read here.
		DoubleHash<MetadataNodeReader.Children> children = new DoubleHash<MetadataNodeReader.Children>();
		MetadataNodeReader.fillNodePathInfo( ssContext, new DoubleDoubleMap(), children, connection );

		DoubleList subtree = new DoubleList( 64 );
		// visited keeps each id once and stops cycles. For example, root 10 with children 11 and
		// 12, where 11 also lists 12, gives [10, 11, 12].
		DoubleSet visited = new DoubleSet();
		subtree.add( rootId );
		visited.add( rootId );
		// size() is read on every pass, so children added during the loop are visited too.
		for( int i = 0; i < subtree.size(); i++ )
		{
			MetadataNodeReader.Children list = children.get( subtree.get( i ) );
			if( list == null )
				continue;
			for( int j = 0; j < list.size(); j++ )
				if( visited.add( list.get( j ) ) )
					subtree.add( list.get( j ) );
		}
		return subtree;
	}
}
