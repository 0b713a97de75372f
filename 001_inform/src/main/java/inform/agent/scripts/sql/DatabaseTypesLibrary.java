package inform.agent.scripts.sql;

import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseType;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Библиотека скриптов DatabaseTypes: a constant per type of database holding its kind number
 * (ORACLE, MSSQL, POSTGRESQL, MYSQL, H2), as database descriptions carry it.
 */
public class DatabaseTypesLibrary extends ScriptableObject
{
	/**
	 * @param ssHost not needed by the constants; the script host passes none
	 */
	public DatabaseTypesLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
		// Each type becomes a read-only property named after the enum constant, for example
		// DatabaseTypes.ORACLE, and holds that type's kind value.
		for (DatabaseType type : DatabaseType.values())
			putConstProperty(this, type.name(), type.kind);
	}

	@Override
	public String getClassName()
	{
		// Scripts see this object under this name.
		return "DatabaseTypes";
	}

	@Override
	public String toString()
	{
		return getClassName();
	}
}
