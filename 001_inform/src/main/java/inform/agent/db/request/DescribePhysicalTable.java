package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.DatabaseNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Описание физической таблицы (или представления) базы данных по каталогу СУБД.
 * <p>
 * Узел запроса - подключение к БД; содержимое: 23 - физическое имя таблицы.
 * Ответ - содержимое табличного узла внешней таблицы с этой структурой (см. TableDescriptor):
 * 150, 1 - вид (внешняя), 2 - заголовок, 3 + 151 - база данных, 23 - физическое имя и по полю на
 * каждый столбец в порядке столбцов (10 + 202; идентификаторы полей 1, 2, ...): 1 - идентификатор,
 * 2 - тип, 3 - идентификатор для скриптов, 4 - заголовок, 5 - физическое имя, 6 - размер строки,
 * 9 - обязательное, 10 - первичный ключ, 16 - вид содержимого BLOB.
 */
public class DescribePhysicalTable extends Request
{
	public static final int TAG_DPT_RAW_NAME = 23;

	// tags of a table node content
	private static final int TAG_TD_START = 150;
	private static final int TAG_TD_KIND = 1;
	private static final int TAG_TD_CAPTION = 2;
	private static final int TAG_TD_DATABASE = 3;
	private static final int TAG_TD_FIELD = 10;
	private static final int TAG_TD_RAW_NAME = 23;
	private static final int TAG_NODE_REF = 151;
	private static final int TAG_SUBSTREAM = 202;

	// tags of a field sub-stream
	private static final int TAG_FD_ID = 1;
	private static final int TAG_FD_TYPE = 2;
	private static final int TAG_FD_IDENT = 3;
	private static final int TAG_FD_CAPTION = 4;
	private static final int TAG_FD_RAW_NAME = 5;
	private static final int TAG_FD_SIZE = 6;
	private static final int TAG_FD_NOT_NULL = 9;
	private static final int TAG_FD_PRIMARY_KEY = 10;
	private static final int TAG_FD_BLOB_RAW_TYPE = 16;

	public DescribePhysicalTable( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		DatabaseNode db = getNode( getNodeID(), DatabaseNode.class );
		checkAccess( db, AccessMask.READ );

		String rawName = null;
		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_DPT_RAW_NAME:
					// If tag 23 is sent more than once, the last value wins. An empty name is
					// rejected below.
					rawName = in.getString();
					break;
			}
		}
		if( Strings.isVoid( rawName ) )
			throw new InformException( "Не задано физическое имя таблицы" );

		DatabaseDescriptor dd = db.getDescriptor();
		DatabaseConnection connection = dd.connect( this, "rq:DescribePhysicalTable" );
		try
		{
			connection.markAsReadonly();
			DbScheme scheme = connection.openScheme();
			DbColumnable table = scheme.getTable( getSSContext(), rawName );
			if( table == null )
				table = scheme.getView( getSSContext(), rawName );
			if( table == null )
				throw new InformException( "Таблица не найдена в базе данных" ).detail( rawName + ", " + dd.getLogConnectionString( null ) );

			List<String> key = table instanceof DbTable ? primaryKey( (DbTable) table ) : Collections.<String>emptyList();

			RequestResult result = new RequestResult( this );
			TaggedWriter out = result.getWriter();
			out.putEmpty( TAG_TD_START );
			out.putInt32( TAG_TD_KIND, TableDescriptor.Kind.EXTERNAL.toInt() );
			// The caption is the name without quotes, while the raw name keeps the catalog form.
			out.putString( TAG_TD_CAPTION, Strings.unquote( table.name() ) );
			out.putEmpty( TAG_TD_DATABASE );
			out.putDouble( TAG_NODE_REF, db.getId() );
			out.putString( TAG_TD_RAW_NAME, table.name() );
			// Field ids follow column order from 1. For example, three columns give ids 1, 2 and
			// 3.
			int id = 0;
			for( DbColumn column : table.getColumns( getSSContext() ).values() )
			{
				boolean primaryKey = false;
				// Key names come from the catalog without quotes. They are brought to the column
				// name form by nameFromDb and compared exactly.
				for( String k : key )
					primaryKey |= scheme.nameFromDb( k ).equals( column.name() );
				writeField( out, ++id, column, primaryKey );
			}
			out.flush();
			result.sendResult();
		}
		finally
		{
			connection.close();
		}
	}

	/**
	 * Names of the primary key columns of the table as the catalog gives them (without quotes), in
	 * key order; empty when the table has no primary key.
	 */
	static List<String> primaryKey( DbTable table ) throws SQLException
	{
		DbScheme scheme = table.scheme();
		String sch = scheme.name();
		// KEY_SEQ gives the position in the key; the rows come ordered by column name
		TreeMap<Short, String> columns = new TreeMap<Short, String>();
		// The catalog argument is null. The scheme pattern is null when the scheme has no name, so
		// JDBC does not narrow by it. The catalog takes unquoted names.
		java.sql.ResultSet rs = scheme.metadata.getPrimaryKeys( null, Strings.isVoid( sch ) ? null : Strings.unquote( sch ), Strings.unquote( table.name() ) );
		try
		{
			while( rs.next() )
				columns.put( rs.getShort( "KEY_SEQ" ), rs.getString( "COLUMN_NAME" ) );
		}
		finally
		{
			rs.close();
		}
		return new ArrayList<String>( columns.values() );
	}

	/**
	 * Writes the column as a field (10 + 202) of a table node content.
	 */
	static void writeField( TaggedWriter out, int id, DbColumn column, boolean primaryKey ) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter field = new TaggedWriter( data );
		String name = Strings.unquote( column.name() );
		DataType type = column.getType();
		field.putInt32( TAG_FD_ID, id );
		field.putInt32( TAG_FD_TYPE, type.toInt() );
		field.putString( TAG_FD_IDENT, name );
		field.putString( TAG_FD_CAPTION, name );
		field.putString( TAG_FD_RAW_NAME, column.name() );
		// A size is written only for string types that report a positive size.
		if( ( type == DataType.STRING || type == DataType.UNICODE ) && column.getSize() > 0 )
			field.putInt32( TAG_FD_SIZE, column.getSize() );
		if( !column.isNullable() )
			field.putBool( TAG_FD_NOT_NULL, true );
		if( primaryKey )
			field.putBool( TAG_FD_PRIMARY_KEY, true );
		// The BLOB content kind is written only for BLOB columns.
		if( type == DataType.BLOB )
			field.putInt32( TAG_FD_BLOB_RAW_TYPE, column.blobRawType.toInt() );
		field.flush();
		// A field is an empty tag 10 followed by its sub-stream in tag 202.
		out.putEmpty( TAG_TD_FIELD );
		out.putRaw( TAG_SUBSTREAM, data );
	}
}
