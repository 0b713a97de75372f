/*
 * Reads the catalog indexes of the request node's physical table through a read-only connection
 * and writes each one as an index sub-stream of table node content. The indexes are sorted by
 * name. The unique index whose columns equal the primary key list is dropped, and so is any index
 * with a column that no field describes. Each remaining index reuses the id and name of a node
 * index with an equal physical name. Otherwise it takes a new id after the current maximum.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Индексы физической таблицы табличного узла запроса по каталогу СУБД.
 * <p>
 * Ответ - индексы содержимого табличного узла (11 + 202, см. IndexDescriptor): 1 - идентификатор
 * (индекса узла с тем же физическим именем, иначе новый - после наибольшего), 2 - имя,
 * 3 - физическое имя, 4 - уникальный, 12 - идентификаторы полей (массив int). Индекс первичного
 * ключа и индексы по столбцам, не описанным полями таблицы (или по выражениям), не передаются.
 */
public class DescribePhysicalTableIndices extends Request
{
	// tags of a table node content
	private static final int TAG_TD_INDEX = 11;
	private static final int TAG_SUBSTREAM = 202;

	// tags of an index sub-stream
	private static final int TAG_ID_ID = 1;
	private static final int TAG_ID_NAME = 2;
	private static final int TAG_ID_RAW_NAME = 3;
	private static final int TAG_ID_UNIQUE = 4;
	private static final int TAG_ID_FIELDS = 12;

	public DescribePhysicalTableIndices( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		TableNode node = getNode( getNodeID(), TableNode.class );
		checkAccess( node, AccessMask.READ );

		TableDescriptor td = node.getDescriptor();
		// A table without a raw name, or one that is not a real table, has nothing to look up in
		// the catalog.
		if( td.urawnamed() || !td.isRealTable() )
			throw new InformException( "Таблица не имеет физического представления" ).detail( td.toString() );

		// New ids continue after the largest existing index id, which is 0 when the node has no
		// indexes. For example, with ids 2 and 5 the first unknown index gets 6 and the next gets
		// 7.
		int nextId = 0;
		for( IndexDescriptor index : td.getIndexes() )
			nextId = Math.max( nextId, index.getId() );

		DatabaseConnection connection = td.getDatabaseDescriptor().connect( this, "rq:DescribePhysicalTableIndices" );
		try
		{
			connection.markAsReadonly();
			DbScheme scheme = connection.openScheme();
			DbTable table = scheme.getTable( getSSContext(), td.getRawName() );
			if( table == null )
				throw new InformException( "Таблица не найдена в базе данных" ).detail( td.toString() + ", " + td.getRawName() );

			// The key comes back in KEY_SEQ order, and List.equals is order-sensitive. So a unique
			// index over [B, A] is still sent when the key is [A, B].
			List<String> key = DescribePhysicalTable.primaryKey( table );
			List<DbIndex> indexes = new ArrayList<DbIndex>( table.getIndexes( getSSContext() ).values() );
			// Sorting by name keeps the output order stable from call to call. It therefore also
			// keeps stable which unknown index receives which new id.
			indexes.sort( ( a, b ) -> a.name().compareTo( b.name() ) );

			RequestResult result = new RequestResult( this );
			TaggedWriter out = result.getWriter();
			// The label lets one unmatched column drop the whole index, rather than leaving a 0 in
			// its field id array.
			next:
			for( DbIndex idx : indexes )
			{
				List<String> columns = idx.getRawColumns();
				if( idx.isUnique() && columns.equals( key ) )
					continue;
				int[] fields = new int[columns.size()];
				for( int i = 0; i < fields.length; i++ )
				{
					// Fields are looked up by the raw column name exactly as the catalog returns
					// it.
					FieldDescriptor fd = td.getField( columns.get( i ) );
					if( fd == null )
						continue next;
					fields[i] = fd.getId();
				}
				// An index for which the catalog lists no columns is not sent.
				if( fields.length == 0 )
					continue;

				// When several node indexes share a physical name, the loop keeps the last match.
				IndexDescriptor known = null;
				for( IndexDescriptor index : td.getIndexes() )
				{
					if( scheme.isNamesEquals( index.getRawName(), idx.name() ) )
						known = index;
				}

				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter index = new TaggedWriter( data );
				index.putInt32( TAG_ID_ID, known != null ? known.getId() : ++nextId );
				// The node index's name is reused only when it is non-empty. Otherwise the
				// unquoted physical name is used.
				index.putString( TAG_ID_NAME, known != null && !Strings.isVoid( known.getName() ) ? known.getName() : Strings.unquote( idx.name() ) );
				index.putString( TAG_ID_RAW_NAME, idx.name() );
				if( idx.isUnique() )
					index.putBool( TAG_ID_UNIQUE, true );
				index.putIntArray( TAG_ID_FIELDS, fields );
				index.flush();
				out.putEmpty( TAG_TD_INDEX );
				out.putRaw( TAG_SUBSTREAM, data );
			}
			out.flush();
			result.sendResult();
		}
		finally
		{
			connection.close();
		}
	}
}
