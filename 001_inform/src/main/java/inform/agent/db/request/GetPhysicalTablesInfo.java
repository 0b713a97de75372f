package inform.agent.db.request;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.schema.DbScheme;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Физические таблицы и представления схемы базы данных (узел запроса - подключение к БД) и
 * описывающие их табличные узлы.
 * <p>
 * Ответ, на каждый объект: 4 - имя (начинает запись), 5 - признак представления,
 * 1 - идентификатор табличного узла, который его описывает (столько раз, сколько узлов).
 */
public class GetPhysicalTablesInfo extends Request
{
	public static final int TAG_PTI_NODE = 1;
	public static final int TAG_PTI_NAME = 4;
	public static final int TAG_PTI_VIEW = 5;

	public GetPhysicalTablesInfo( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		DatabaseNode db = getNode( getNodeID(), DatabaseNode.class );
		checkAccess( db, AccessMask.READ );

		// With live false, nodes in the trash are listed as describing their tables too.
		List<TableDescriptor> nodes = tableNodes( getSSContext(), db.getId(), false );
		List<String> tables = new ArrayList<String>();
		List<String> views = new ArrayList<String>();

		DatabaseConnection connection = db.getDescriptor().connect( this, "rq:GetPhysicalTablesInfo" );
		try
		{
			connection.markAsReadonly();
			DbScheme scheme = connection.openScheme();
			readCatalog( scheme, tables, views );

			RequestResult result = new RequestResult( this );
			TaggedWriter out = result.getWriter();
			for( String name : tables )
				writeEntry( out, scheme, nodes, name, false );
			for( String name : views )
				writeEntry( out, scheme, nodes, name, true );
			out.flush();
			result.sendResult();
		}
		finally
		{
			connection.close();
		}
	}

	private static void writeEntry( TaggedWriter out, DbScheme scheme, List<TableDescriptor> nodes, String name, boolean view ) throws IOException
	{
		// The name starts a record; one node tag follows per describing node, so a name may have
		// none or several.
		out.putString( TAG_PTI_NAME, name );
		if( view )
			out.putEmpty( TAG_PTI_VIEW );
		for( TableDescriptor td : nodes )
		{
			if( scheme.isNamesEquals( td.getRawName(), name ) )
				out.putDouble( TAG_PTI_NODE, td.getNodeId() );
		}
	}

	/**
	 * Names of the tables and of the views of the scheme as the catalog lists them, in the form the
	 * metadata keeps names in (DbScheme.nameFromDb). A scheme without a name stands for the current
	 * scheme of the connection.
	 */
	static void readCatalog( DbScheme scheme, List<String> tables, List<String> views ) throws SQLException
	{
		String sch = scheme.name();
		// Without a name the current scheme of the connection is used; a given name is unquoted,
		// because the catalog matches the bare name.
		sch = Strings.isVoid( sch ) ? currentSchema( scheme ) : Strings.unquote( sch );
		// A null catalog matches any catalog, and "%" matches every table name.
		java.sql.ResultSet rs = scheme.metadata.getTables( null, sch, "%", new String[] { "TABLE", "VIEW" } );
		try
		{
			while( rs.next() )
			{
				// the scheme is a LIKE pattern for the driver
				String s = rs.getString( "TABLE_SCHEM" );
				// With the pattern "A_B" the driver also returns scheme "AXB"; the exact
				// comparison drops it. A row without a scheme passes.
				if( sch != null && s != null && !sch.equals( s ) )
					continue;
				String name = scheme.nameFromDb( rs.getString( "TABLE_NAME" ) );
				// Any type but VIEW is counted as a table.
				if( "VIEW".equals( rs.getString( "TABLE_TYPE" ) ) )
					views.add( name );
				else
					tables.add( name );
			}
		}
		finally
		{
			rs.close();
		}
	}

	/** The current scheme of the connection; H2 1.4 (a JDBC 4.0 driver, without getSchema()) names it with SCHEMA(). */
	private static String currentSchema( DbScheme scheme ) throws SQLException
	{
		java.sql.Connection connection = scheme.metadata.getConnection();
		// Every type but H2 asks the driver for the scheme.
		if( scheme.getDatabaseType() != DatabaseType.H2 )
			return connection.getSchema();
		java.sql.Statement st = connection.createStatement();
		try
		{
			java.sql.ResultSet rs = st.executeQuery( "call schema()" );
			rs.next();
			return rs.getString( 1 );
		}
		finally
		{
			// Closing the statement closes its result set as well.
			st.close();
		}
	}

	/**
	 * Descriptors of the table nodes whose tables are kept in the database dbId, read from the
	 * metabase; virtual tables and tables without a physical name are left out, and with live also
	 * the nodes in the trash.
	 */
	static List<TableDescriptor> tableNodes( SSContext ssContext, double dbId, boolean live ) throws SQLException, IOException
	{
		List<TableDescriptor> result = new ArrayList<TableDescriptor>();
		// The node list is read from the metabase, not from the database of the request, on a
		// read-only connection that is closed in finally.
		Connector.Metabase cnt = new Connector.Metabase( "rq:tableNodes" );
		try
		{
			cnt.markAsReadonly();
			ClosableResult rows = MetadataNodeReader.getResultSetForTypedNode( ssContext, new int[] { NodeType.TABLE }, cnt.connection(), true );
			try
			{
				ResultSet rs = rows.getResultSet();
				while( rs.next() )
				{
					MetadataNodeReader reader = MetadataNodeReader.createNode( rs );
					TableDescriptor td = new TableDescriptor( reader.id, reader.content, true );
					// The database ids must be equal exactly.
					if( td.getDbId() != dbId || td.urawnamed() || td.getKind() == TableDescriptor.Kind.VIRTUAL )
						continue;
					if( live )
					{
						// With live, a node the engine does not return is skipped as well as one
						// in the trash.
						Node node = MtdEngine.getNode( reader.id );
						if( node == null || node.isInTrashRecursive() )
							continue;
					}
					result.add( td );
				}
			}
			finally
			{
				rows.close();
			}
		}
		finally
		{
			cnt.close();
		}
		return result;
	}
}
