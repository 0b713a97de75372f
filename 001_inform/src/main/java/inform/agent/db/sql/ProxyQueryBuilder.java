package inform.agent.db.sql;

import inform.agent.scripts.sql.Query;

/**
 * Builder of a proxy query, which takes its data from another query.
 */
public class ProxyQueryBuilder extends SqlBuilder
{
	public ProxyQueryBuilder(Query query)
	{
		// The query is kept by SqlBuilder as the source of the SQL text.
		super(query);
	}
}
