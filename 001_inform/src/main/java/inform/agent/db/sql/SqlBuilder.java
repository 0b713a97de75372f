package inform.agent.db.sql;

import inform.agent.scripts.sql.Query;

/**
 * Base of the SQL text builders of a query; QueryKind picks the builder for each kind of query.
 */
public abstract class SqlBuilder
{
	/**
	 * The query whose SQL is built; it is set once in the constructor.
	 */
	protected final Query query;

	protected SqlBuilder(Query query)
	{
		this.query = query;
	}
}
