package inform.agent.db.sql;

import inform.agent.scripts.sql.Query;

/**
 * Builder of a query that calls a stored procedure.
 */
public class ProcedureQueryBuilder extends SqlBuilder
{
	public ProcedureQueryBuilder(Query query)
	{
		// The query is kept by SqlBuilder as the source of the SQL text.
		super(query);
	}
}
