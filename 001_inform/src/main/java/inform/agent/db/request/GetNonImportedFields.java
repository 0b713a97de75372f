package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.schema.DbScheme;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

/**
 * Столбцы физической таблицы (или представления) табличного узла запроса, которые не описаны ни
 * одним полем таблицы.
 * <p>
 * Ответ - поля содержимого табличного узла (10 + 202, теги поля как в DescribePhysicalTable), по
 * одному на столбец, с идентификаторами после наибольшего идентификатора полей таблицы, так что их
 * можно добавить в содержимое узла.
 */
public class GetNonImportedFields extends Request
{
	public GetNonImportedFields( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		TableNode node = getNode( getNodeID(), TableNode.class );
		checkAccess( node, AccessMask.READ );

		TableDescriptor td = node.getDescriptor();
		if( td.urawnamed() || !td.isOperableTable() )
			throw new InformException( "Таблица не имеет физического представления" ).detail( td.toString() );

		// New ids continue after the largest field id: with fields 1, 4 and 7, the first two
		// unmatched columns get 8 and 9.
		int id = 0;
		for( FieldDescriptor fd : td.getFields() )
			id = Math.max( id, fd.getId() );

		DatabaseConnection connection = td.getDatabaseDescriptor().connect( this, "rq:GetNonImportedFields" );
		try
		{
			// The request only reads the catalog.
			connection.markAsReadonly();
			DbScheme scheme = connection.openScheme();
			// A view and a table with the same raw name are looked up in different catalogs,
			// chosen by the kind of the descriptor.
			DbColumnable table = td.getKind() == TableDescriptor.Kind.VIEW
				? scheme.getView( getSSContext(), td.getRawName() )
				: scheme.getTable( getSSContext(), td.getRawName() );
			if( table == null )
				throw new InformException( "Таблица не найдена в базе данных" ).detail( td.toString() + ", " + td.getRawName() );

			RequestResult result = new RequestResult( this );
			TaggedWriter out = result.getWriter();
			for( DbColumn column : table.getColumns( getSSContext() ).values() )
			{
				// A column counts as imported when a field of the table has its name; only the
				// other columns are written.
				if( td.getField( column.name() ) == null )
					DescribePhysicalTable.writeField( out, ++id, column, false );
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
