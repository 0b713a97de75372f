package inform.agent.db.sql;

import inform.agent.scripts.sql.ExpressionFilterQuery;
import inform.agent.scripts.sql.Query;

/**
 * Builder of simple and advanced queries, which are composed of data sources, fields and
 * conditions.
 */
public class SimpleSqlBuilder extends SqlBuilder
{
	public SimpleSqlBuilder(Query query)
	{
		super(query);
	}

	/**
	 * The SQL condition of an expression filter, or null when the filter sets none.
	 */
	public static String getExpressionFilterCondition(ExpressionFilterQuery filter)
	{
		// The filter's condition is returned unchanged. A null filter throws NullPointerException.
		return filter.getCondition();
	}
}
