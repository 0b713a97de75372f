/*
 * Resolves a table from the request node or from a TAG_TABLE_ID override and checks request access
 * on it. It answers one raw TAG_REFERRING_TABLES tag holding the little-endian double ids of the
 * tables that the lookup returns for it.
 */
package inform.agent.mtd.request;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.TableNode;

/**
 * Таблицы, поля-справочники которых ссылаются на таблицу запроса (запрос 545). The table is the
 * request node unless given; the answer is the id array of the referring tables.
 */
public class GetTableDirectoryDependencis extends Request
{
	public static final int TAG_TABLE_ID = 5;
	public static final int TAG_REFERRING_TABLES = 1;

	public GetTableDirectoryDependencis( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// The header node is the default; a TAG_TABLE_ID in the content replaces it, and the last
		// such tag wins.
		double tableId = getNodeID();

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_TABLE_ID:
					tableId = in.getDouble();
					break;
			}
		}

		// The node is resolved and access-checked before the lookup, but the lookup is given the
		// raw tableId rather than node.getId().
		TableNode node = getNode( tableId, TableNode.class );
		checkRequestAccess( node, Integer.MIN_VALUE );

		double[] tables = TableDirectoryDependencis.getReferencesToTable( tableId, this );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		out.putRaw( TAG_REFERRING_TABLES, LittleEndian.doubleArrayToBinary( tables ) );
		result.sendResult();
	}
}
