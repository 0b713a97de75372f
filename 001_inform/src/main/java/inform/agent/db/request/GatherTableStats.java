/*
 * Gathers optimizer statistics for a table node's physical table. It first needs write access on
 * the node and a real table with a raw name. It opens its own connection from the table's database
 * descriptor and finds the table in the scheme. It then runs one command chosen by database type
 * between vlongOp_begin and vlongOp_end, with the request state text set first. After that it
 * commits, closes the connection in a finally block and sends the result.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

/**
 * Сбор статистики оптимизатора СУБД по физической таблице табличного узла запроса:
 * dbms_stats.gather_table_stats (Oracle), UPDATE STATISTICS (MS SQL), ANALYZE (PostgreSQL),
 * ANALYZE TABLE (MySQL, H2).
 */
public class GatherTableStats extends Request
{
	public GatherTableStats( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	@Override
	public void execute() throws Throwable
	{
		TableNode node = getNode( getNodeID(), TableNode.class );
		// как и для проверки структуры таблицы, требуется право на изменение таблицы
		checkAccess( node, AccessMask.WRITE );

		TableDescriptor td = node.getDescriptor();
		// Tables without a raw name, or that are not real tables, are rejected before any
		// connection is opened.
		if( td.urawnamed() || !td.isRealTable() )
			throw new InformException( "Таблица не имеет физического представления" ).detail( td.toString() );

		DatabaseDescriptor dd = td.getDatabaseDescriptor();
		DatabaseConnection connection = dd.connect( this, "rq:GatherTableStats" );
		try
		{
			DbScheme scheme = connection.openScheme();
			DbTable table = scheme.getTable( getSSContext(), td.getRawName() );
			// A table missing from the database is an error here; it is thrown inside the try, so
			// the connection is still closed.
			if( table == null )
				throw new InformException( "Таблица не найдена в базе данных" ).detail( td.toString() + ", " + td.getRawName() );

			putRequestStateText( "сбор статистики таблицы" );
			// vlongOp_end sits in a finally block, so the long-operation mark ends even when the
			// command throws.
			vlongOp_begin();
			try
			{
				if( dd.getDatabaseType().isOracle() )
				{
					// For Oracle, the scheme name and table name are bound as parameters of the
					// procedure call rather than placed in the SQL text.
					PreparedStatement statement = connection.prepareStatement( "begin dbms_stats.gather_table_stats(?, ?); end;" );
					try
					{
						statement.setString( 1, scheme.name() );
						statement.setString( 2, table.name() );
						statement.execute( getSSContext() );
					}
					finally
					{
						statement.close();
					}
				}
				else
				{
					Statement statement = connection.createStatement();
					try
					{
						// Oracle is handled above, so default covers every type other than MSSQL
						// and POSTGRESQL with ANALYZE TABLE; fullName is concatenated into the SQL
						// text.
						switch( dd.getDatabaseType() )
						{
							case MSSQL:
								statement.execute( getSSContext(), "UPDATE STATISTICS " + table.fullName() );
								break;
							case POSTGRESQL:
								statement.execute( getSSContext(), "ANALYZE " + table.fullName() );
								break;
							default:
								statement.execute( getSSContext(), "ANALYZE TABLE " + table.fullName() );
								break;
						}
					}
					finally
					{
						statement.close();
					}
				}
			}
			finally
			{
				vlongOp_end();
			}
			// The commit runs only after vlongOp_end, and only if the command did not throw.
			connection.commit();
		}
		finally
		{
			connection.close();
		}

		sendResult();
	}
}
