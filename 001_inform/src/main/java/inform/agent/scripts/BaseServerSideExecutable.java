package inform.agent.scripts;

import org.mozilla.javascript.ScriptableObject;

/**
 * Scope in which a server script runs: the functions of the task that its script calls directly
 * (createDatasource(...), save(), ...) are properties of the scope itself.
 */
public abstract class BaseServerSideExecutable extends ScriptableObject
{
	/**
	 * Each name must be a public method of ServerSideExecutable; Rhino fails the constructor when
	 * one is missing.
	 */
	private static final String[] FUNCTIONS = {
		"createDatasource", "createScript", "createSqlStatement", "createCallableStatement", "detach",
		"save", "startTransaction", "commitTransaction", "rollbackTransaction", "sleep"
	};

	/**
	 * PERMANENT and READONLY keep scripts from deleting or replacing these functions.
	 */
	protected BaseServerSideExecutable()
	{
		// Rhino looks the methods up among those declared by the class itself. Not enumerable, so
		// that the properties of the scope list only what the script defined.
		defineFunctionProperties(FUNCTIONS, ServerSideExecutable.class, DONTENUM | PERMANENT | READONLY);
	}
}
