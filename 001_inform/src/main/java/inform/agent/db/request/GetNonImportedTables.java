package inform.agent.db.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbScheme;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.DatabaseNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Физические таблицы и представления базы данных (узел запроса - подключение к БД), которые не
 * описаны ни одним табличным узлом (узлы в корзине тоже описывают свои таблицы). Служебные
 * таблицы метабазы и аудита не предлагаются.
 * <p>
 * Ответ, на каждый объект: 4 - имя (начинает запись), 5 - признак представления.
 */
public class GetNonImportedTables extends Request
{
	public static final int TAG_NIT_NAME = 4;
	public static final int TAG_NIT_VIEW = 5;

	private static final String[] AUDIT_TABLES = {
		TableDataAudit.CHANGELOG_TABLE,
		TableDataAudit.TRANS_CHANGELOG_TABLE,
		TableDataAudit.CHANGELOG_VAL_TABLE,
		TableDataAudit.CHANGELOG_BLOB_TABLE,
	};

	public GetNonImportedTables( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		DatabaseNode db = getNode( getNodeID(), DatabaseNode.class );
		checkAccess( db, AccessMask.READ );

		// With live false, nodes in the trash are kept, so their tables are not offered again.
		List<TableDescriptor> nodes = GetPhysicalTablesInfo.tableNodes( getSSContext(), db.getId(), false );
		List<String> tables = new ArrayList<String>();
		List<String> views = new ArrayList<String>();

		DatabaseConnection connection = db.getDescriptor().connect( this, "rq:GetNonImportedTables" );
		try
		{
			connection.markAsReadonly();
			DbScheme scheme = connection.openScheme();
			GetPhysicalTablesInfo.readCatalog( scheme, tables, views );

			RequestResult result = new RequestResult( this );
			TaggedWriter out = result.getWriter();
			// Tables come before views, each in the order the catalog lists them.
			writeNonImported( out, scheme, nodes, tables, false );
			writeNonImported( out, scheme, nodes, views, true );
			out.flush();
			result.sendResult();
		}
		finally
		{
			connection.close();
		}
	}

	private static void writeNonImported( TaggedWriter out, DbScheme scheme, List<TableDescriptor> nodes, List<String> names, boolean view ) throws IOException
	{
		// The label lets a matching node skip the name from inside the inner loop.
		next:
		for( String name : names )
		{
			if( isOwnTable( scheme, name ) )
				continue;
			for( TableDescriptor td : nodes )
			{
				// Names are compared by the rules of the scheme, not by String.equals.
				if( scheme.isNamesEquals( td.getRawName(), name ) )
					continue next;
			}
			out.putString( TAG_NIT_NAME, name );
			// Only views carry the flag; a record without it is a table.
			if( view )
				out.putEmpty( TAG_NIT_VIEW );
		}
	}

	/** A table of the metabase or of the data audit, which the agent keeps itself. */
	private static boolean isOwnTable( DbScheme scheme, String name )
	{
		// A descriptor is built here only to ask isSystemTableName of the name.
		if( new TableDescriptor( name, 0 ).isSystemTableName() )
			return true;
		for( String audit : AUDIT_TABLES )
		{
			if( scheme.isNamesEquals( audit, name ) )
				return true;
		}
		return false;
	}
}
