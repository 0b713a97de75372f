package inform.agent.scripts;

import inform.agent.ServerSideHost;

import org.mozilla.javascript.Scriptable;

/**
 * A host that runs scripts itself (a script request, a web script call): it keeps the top-level scope
 * and the constants of the running script, and the context the script's work starts from.
 */
public interface ScriptableHost extends ServerSideHost
{
	/**
	 * Context that the contexts of the script's tasks and replications descend from.
	 */
	SSContext getRootContext();

	/**
	 * Top-level scope of the running script.
	 */
	Scriptable getTopLevelScope();

	void setTopLevelScope(Scriptable topLevelScope);

	/**
	 * Constants of the running script.
	 */
	Constants getConstants();

	void setConstants(Constants constants);
}
