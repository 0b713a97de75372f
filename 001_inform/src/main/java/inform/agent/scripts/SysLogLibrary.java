/*
 * Exposes the agent's system log to scripts as the SysLog object. Each AsmoLogger level becomes a
 * constant that holds its code. write, debug, info, warn and error all go through one private log
 * method, which puts the host's log string in front of the joined arguments.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.common.SmartScriptableObject;

import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.impl.AsmoLogger;

/**
 * The agent's system log for scripts, with its levels (DEBUG, INFO, WARN, ERROR). Each line is
 * marked with the request that runs the script.
 */
public class SysLogLibrary extends SmartScriptableObject
{
	/**
	 * Host of the running script; its log string starts every line written here.
	 */
	private final ServerSideHost ssHost;

	public SysLogLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
		this.ssHost = ssHost;
		// One constant per level, named as the level and holding its code, so a script can call
		// SysLog.write(SysLog.WARN, ...).
		for (AsmoLogger.Level level : AsmoLogger.Level.values())
			putConstProperty(this, level.name(), level.code);
	}

	@Override
	public String getClassName()
	{
		return "SysLog";
	}

	private void log(AsmoLogger.Level level, Object[] args)
	{
		// The host text, then ": ", then the arguments as LogLibrary.join joins them.
		Core.logger.log(level, ssHost.toLogString()+": "+LogLibrary.join(args));
	}

	/**
	 * write(level, ...): a line of the level given by one of the constants.
	 */
	@FunctionTag
	public static void write(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// The first argument is read as a number and truncated to int, so 2.9 gives 2 and
		// non-numeric text gives NaN, which the cast turns into 0. With no arguments Core.INFO is
		// used.
		int code = args.length == 0 ? Core.INFO : (int)Context.toNumber(args[0]);
		// INFO stays when no level has the code. If several levels share a code, the last one in
		// values() order wins.
		AsmoLogger.Level level = AsmoLogger.Level.INFO;
		// Only the arguments after the level are logged. With no arguments the empty array is
		// passed on as it is.
		for (AsmoLogger.Level l : AsmoLogger.Level.values())
			if (l.code == code)
				level = l;
		((SysLogLibrary)thisObj).log(level, args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length));
	}

	/**
	 * Like write, these are static methods in Rhino's varargs form. thisObj must be the SysLog
	 * object itself, or the cast fails. They log all their arguments at a fixed level.
	 */
	@FunctionTag
	public static void debug(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		((SysLogLibrary)thisObj).log(AsmoLogger.Level.DEBUG, args);
	}

	@FunctionTag
	public static void info(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		((SysLogLibrary)thisObj).log(AsmoLogger.Level.INFO, args);
	}

	@FunctionTag
	public static void warn(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		((SysLogLibrary)thisObj).log(AsmoLogger.Level.WARN, args);
	}

	@FunctionTag
	public static void error(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		((SysLogLibrary)thisObj).log(AsmoLogger.Level.ERROR, args);
	}
}
