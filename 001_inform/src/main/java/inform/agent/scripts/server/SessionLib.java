package inform.agent.scripts.server;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script library "Session": the user, session and client version of the running script.
 */
@SuppressWarnings("serial")
public class SessionLib extends ScriptableObject {

	private static final String[] jsMethods = {
		"compareClientVersion"
	};

	private static final String[] jsProps = {
		"userID",
		"effectiveUserID",
		"sessionID",
		"clientVersion"
	};

	public SessionLib(Scriptable scope, ServerSideHost ssHost) {
		this.ssHost = ssHost;

		setParentScope(scope);

		// compareClientVersion has the static (Context, Scriptable, Object[], Function) form that
		// Rhino calls with any number of arguments.
		defineFunctionProperties(jsMethods, SessionLib.class, 0);
		for (String propertyName : jsProps)
			defineProperty(propertyName, SessionLib.class, READONLY);
	}

	public String getClassName() {
		return "SessionLib";
	}

	/**
	 * "major.minor.release" (dots or dashes) as a comparable number; two numbers are major and
	 * release.
	 */
	public static long parseStringVersion(String version) throws IOException {
		VersionInfo v = new VersionInfo();
		// A null or unparsable version throws InformException.
		if (version == null || !v.parse(version, true))
			throw new InformException("Неверный формат версии: " + version);
		return v.toNumber();
	}

	public static long versionToNumber(int major, int minor, int release) {
		return VersionInfo.toNumber(major, minor, release);
	}

	public Object getUserID() {
		return ssHost.getUserID();
	}

	public Object getEffectiveUserID() {
		return ssHost.getEffectiveUserID();
	}

	public Object getSessionID() {
		return ssHost.getSessionID();
	}

	/**
	 * Version of the connected client, null when the script runs without one.
	 */
	public Object getClientVersion() {
		VersionInfo v = ssHost.getClientVersion();
		// null tells scripts that no client is connected.
		return v == null ? null : v.toString();
	}

	/**
	 * Negative, zero or positive difference between the client version and the given one.
	 */
	public static Object compareClientVersion(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException {
		// Called as a method of the Session object, so thisObj is this library.
		VersionInfo client = ((SessionLib) thisObj).ssHost.getClientVersion();
		if (client == null)
			throw new InformException("Сценарий выполняется без подключения клиента");
		// A missing argument is passed on as null.
		long v = parseStringVersion(ValueCaster.toString(args.length > 0 ? args[0] : null));
		// Only the sign matters to scripts. For example, a newer client gives a positive result.
		return Long.valueOf(client.toNumber() - v);
	}

	private final ServerSideHost ssHost;
}
