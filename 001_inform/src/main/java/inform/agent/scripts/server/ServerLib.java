/*
 * Script library about the agent process it runs in: version, ids and name read from
 * AgentJARVersion, Core and Ini, and which users currently have client sessions here. It also
 * offers version comparison and creates ServerConnection objects for remote servers, each
 * registered with the task that owns the library.
 */
package inform.agent.scripts.server;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.types.ValueCaster;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.scripts.Task;

import java.io.IOException;
import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class ServerLib extends ScriptableObject {

	private static final String[] jsMethods = {
		"getConnectedUserIDs",
		"compareServerVersion",
		"isUserConnected",
		"connectToServer"
	};

	private static final String[] jsProps = {
		"serverVersion",
		"agentID",
		"serverID",
		"agentName",
		"agentInstanceID"
	};

	public ServerLib(Task task, Scriptable scope) {
		this.task = task;

		setParentScope(scope);

		// Each listed name is bound to the method of the same name; "agentID" and "serverID" map
		// to getAgentID and getServerID through defineProperty.
		defineFunctionProperties(jsMethods, ServerLib.class, 0);
		for (String propertyName : jsProps)
			defineProperty(propertyName, ServerLib.class, READONLY);
	}

	public String getClassName() {
		return "ServerLib";
	}
	
	public static Object getConnectedUserIDs(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		DoubleSet users = new DoubleSet();
		// One id is added per client session from ClientSession.
		for (Client client : ClientSession.getClients())
			users.add(client.getUserId());
		return Context.javaToJS(users.toArray(), thisObj);
	}

	/**
	 * Returns true when any non-null argument equals the user id of a connected client; null
	 * arguments are skipped and a call with no arguments returns false.
	 */
	public static Object isUserConnected(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
		if (args.length == 0)
			return Context.javaToJS(false, thisObj);

		Collection<Client> users = ClientSession.getClients();
		for (Object arg : args)
			if (arg != null) {
				double userId = ValueCaster.toNumber(arg).doubleValue();
				for (Client user : users)
					if (user.getUserId() == userId)
						return Context.javaToJS(true, thisObj);
			}
		return Context.javaToJS(false, thisObj);
	}

	/**
	 * Formats the local agent version as MAJOR.MINOR.RELEASE.
	 */
	public Object getServerVersion() {
		StringBuilder v = new StringBuilder();
		v.append(AgentJARVersion.MAJOR).append('.').append(AgentJARVersion.MINOR).append('.').append(AgentJARVersion.RELEASE);
		return v.toString();
	}

	public Object getAgentInstanceID() {
		return Core.getApplicationId();
	}

	public Object getAgentID() {
		return Ini.AgentID;
	}

	public String getAgentName() {
		return Ini.AgentName;
	}

	public Object getServerID() {
		return Ini.ServerID;
	}

	/**
	 * Both versions become numbers through SessionLib and the result is their difference as a
	 * Long, zero when both encode the same; with one argument the second version is the local
	 * agent's.
	 */
	public static Object compareServerVersion(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, InformException {
		long v1 = SessionLib.parseStringVersion(ValueCaster.toString(args[0]));
		long v2;
		if (args.length > 1)
			v2 = SessionLib.parseStringVersion(ValueCaster.toString(args[1]));
		else
			v2 = SessionLib.versionToNumber(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE);
		return Long.valueOf(v1 - v2);
	}
	
	public ServerConnection connectToServer(String serverName, String agentName, String userName, String password) throws InformException, IOException {

		String name = serverName;

		// The connection name becomes "server/agent" when an agent is given, e.g. "srv1" and
		// "main" give "srv1/main"; otherwise it is the server name alone.
		if (agentName != null && !agentName.isEmpty())
			name += '/' + agentName;
		
		ServerConnection server = new ServerConnection(task, getParentScope(), name);
		server.connect(serverName, agentName, userName, password);
		
		// Registered only after connect succeeds, so a failed connect leaves nothing registered
		// with the task.
		task.registerCloseable(server);
		
		return server;
	}
	
	
	private final Task task;
}
