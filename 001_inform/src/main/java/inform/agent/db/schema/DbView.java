package inform.agent.db.schema;

import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * A view of a schema; its columns are read from the catalog like those of a table.
 */
public class DbView extends DbColumnable
{
	public DbView(String name, DbScheme scheme)
	{ super(name, scheme); }
	
	/**
	 * A view is dropped with DROP VIEW rather than the DROP TABLE of a table.
	 */
	@Override
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
	{ statement.execute(ssContext, "DROP VIEW "+fullName()); }
}
