/*
 * Maps each numbered query kind to the builder that turns a query into SQL. SIMPLE and ADVANCED
 * share the simple builder, while SQL, PROXY and PROCEDURE each get a builder of their own.
 * fromInt looks a number up in a map built once from all constants.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.ArrayMap;
import inform.agent.db.sql.ProcedureQueryBuilder;
import inform.agent.db.sql.ProxyQueryBuilder;
import inform.agent.db.sql.QueryInSqlBuilder;
import inform.agent.db.sql.SimpleSqlBuilder;
import inform.agent.db.sql.SqlBuilder;

public enum QueryKind
{
	/**
	 * Простой запрос
	 */
	SIMPLE(0)
	{
		@Override
		public SqlBuilder createSqlBuilder(Query query)
		{ 
			return new SimpleSqlBuilder(query);
	   	}
	},
	ADVANCED(1)
	{
		@Override
		public SqlBuilder createSqlBuilder(Query query)
		{ 
			return new SimpleSqlBuilder(query);
		}
	},
	/**
	 * Запрос непосредственно на SQL
	 */
	SQL(2)
	{
		@Override
		public SqlBuilder createSqlBuilder(Query query)
		{ 
			return new QueryInSqlBuilder(query); 
		}
	},
	PROXY(3)
	{
		@Override
		public SqlBuilder createSqlBuilder(Query query)
		{
			return new ProxyQueryBuilder(query);
		}
	},
	PROCEDURE(4)
	{
		@Override
		public SqlBuilder createSqlBuilder(Query query)
		{
			return new ProcedureQueryBuilder(query);
		}
	};
	
		
	private final int typeId;
	QueryKind(int value) { this.typeId = value; }
	public int toInt() { return typeId; }
	
	static final ArrayMap<QueryKind> kindMap = new ArrayMap<QueryKind>(QueryKind.values());

	public static QueryKind fromInt(int typeId) { return kindMap.get(typeId); }
	/**
	 * Every constant above overrides this default, so a builder is created for any kind declared
	 * here; the null return is reached only if a new constant omits its override.
	 */
	public SqlBuilder createSqlBuilder(Query query) { return null; }
}
