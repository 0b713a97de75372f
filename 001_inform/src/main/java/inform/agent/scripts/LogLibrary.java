package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The log of the request that runs the script (ServerSideHost.writeLog): lines go to the agent
 * log marked with the request.
 */
public class LogLibrary extends SmartScriptableObject
{
	private final ServerSideHost ssHost;

	public LogLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		// The parent scope ties the library's functions to the scope of the script that runs them.
		setParentScope(scope);
		this.ssHost = ssHost;
	}

	@Override
	public String getClassName()
	{
		return "Log";
	}

	/**
	 * The arguments as text, joined with single spaces.
	 */
	static String join(Object[] args)
	{
		// No separator goes before the first argument. Arguments 1 and "x" give "1 x", and each
		// value is turned to text by ValueCaster.
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < args.length; i++)
		{
			if (i != 0)
				buffer.append(' ');
			buffer.append(ValueCaster.toString(args[i]));
		}
		return buffer.toString();
	}

	/**
	 * Writes a line: the text gathered by append, then the arguments.
	 */
	@FunctionTag
	public static void write(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
	{
		((LogLibrary)thisObj).ssHost.writeLog(join(args));
	}

	/**
	 * Adds the arguments to the line that the next write finishes.
	 */
	@FunctionTag
	public static void append(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
	{
		((LogLibrary)thisObj).ssHost.appendToLog(join(args));
	}
}
