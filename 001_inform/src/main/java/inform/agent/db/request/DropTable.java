/*
 * Drops the database object behind a table node through a connection it opens from the table's
 * database descriptor. It checks read-only mode, delete access and whether the agent manages the
 * table's structure. It then looks the object up in the scheme by its raw name, drops it through a
 * statement, commits and writes a DDL log line. The connection is closed in a finally block before
 * the result is sent.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbObject;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

/**
 * Удаление физической таблицы (представления) табличного узла запроса; сам узел не меняется.
 * Удаляются только таблицы, структуру которых ведёт агент (см. Restructure.isRestructurable), кроме
 * таблиц метабазы. Отсутствующая в БД таблица ошибкой не считается.
 */
public class DropTable extends Request
{
	public DropTable( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		// Read-only mode answers with an error and returns before any node lookup or access check.
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		TableNode node = getNode( getNodeID(), TableNode.class );
		checkNodeAccess( node, AccessMask.DELETE, "Недостаточно прав для удаления таблицы" );

		TableDescriptor td = node.getDescriptor();
		if( !Restructure.isRestructurable( td ) || td.isSystemTableName() )
			throw new InformException( "Физическая таблица не может быть удалена, так как её структура не поддерживается агентом" ).detail( td.toString() );

		DatabaseConnection connection = td.getDatabaseDescriptor().connect( this, "rq:DropTable" );
		try
		{
			DbScheme scheme = connection.openScheme();
			// A VIEW descriptor is searched only among views, any other kind only among tables.
			DbObject table = td.getKind() == TableDescriptor.Kind.VIEW
				? scheme.getView( getSSContext(), td.getRawName() )
				: scheme.getTable( getSSContext(), td.getRawName() );
			// A null lookup means the object is not in the database, so drop, commit and log are
			// skipped but the result is still sent.
			if( table != null )
			{
				// The full name is read before the drop and used for the log line.
				String name = table.fullName();
				Statement statement = connection.createStatement();
				try
				{
					table.drop( getSSContext(), statement );
				}
				finally
				{
					statement.close();
				}
				// The statement is closed in its finally block before this commit runs.
				connection.commit();
				Restructure.DDL_LOGGER.log( td, "удалена таблица: " + name );
			}
		}
		finally
		{
			connection.close();
		}

		sendResult();
	}
}
