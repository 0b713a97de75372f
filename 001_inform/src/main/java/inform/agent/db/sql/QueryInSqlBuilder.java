package inform.agent.db.sql;

import inform.agent.scripts.sql.Query;

/**
 * Builder of a query written directly in SQL.
 */
public class QueryInSqlBuilder extends SqlBuilder
{
	public QueryInSqlBuilder(Query query)
	{
		// The query is kept by SqlBuilder as the source of the SQL text.
		super(query);
	}
}
