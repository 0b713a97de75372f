/*
 * Gives scripts a handle on a link to a remote agent server through annotated properties and
 * functions. connect drops any previous link and opens a new ScriptAgentConnection; the property
 * getters, notification calls and user queries first check the link and throw an InformException
 * naming the connection when it is closed. Requests are tagged byte payloads sent through
 * AgentConnection.Request and awaited synchronously, and replies are read tag by tag. The
 * connected-user list is fetched once per link and cached until close clears it.
 */
package inform.agent.scripts.server;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.agent.net.AgentConnection;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.TaggedIOLibrary;
import inform.agent.scripts.Task;
import inform.agent.scripts.notify.Topic;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ServerConnection extends SmartScriptableObject implements Closeable {

	public ServerConnection(Task task, Scriptable scope, String connectionName) {
		this.task = task;
		this.connectionName = connectionName;
		// This scope is where values returned to scripts, such as user-id arrays and module
		// results, are created.
		setParentScope(scope);
	}

	@Override
	public String getClassName() {
		return "SeverConnection";
	}

	@PropertyTag
	public String getServerVersion() throws InformException {
		checkConnection();
		return connection.getVersionInfo().toString();
	}

	@PropertyTag
	public String getAgentId() throws InformException {
		checkConnection();
		return connection.getAgentId();
	}

	@PropertyTag
	public String getServerId() throws InformException {
		checkConnection();
		return connection.getServerId();
	}

	/**
	 * Only the first call after connecting contacts the server; later calls return the cached ids
	 * until close or connect.
	 */
	@FunctionTag
	public Object getConnectedUserIDs() throws InformException, IOException, TaggedReaderException {
		updateConnectedUsers();
		return org.mozilla.javascript.Context.javaToJS(users.toArray(), this);
	}

	@FunctionTag
	public boolean isUserConnected(double userId) throws InformException, IOException, TaggedReaderException {
		updateConnectedUsers();
		return users.contains(userId);
	}

	/**
	 * The payload has one tag-1 double per recipient followed by the topic content as raw tag 2,
	 * sent as request 135 with id 0; the call blocks until the server answers.
	 */
	@FunctionTag
	public void sendNotification(Topic topic) throws InformException, IOException {
		checkConnection();
		
		DoubleSet users = topic.getRecipients();
		
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);

		for (Cursor.Double userId : users)
			out.putDouble(1, userId.value);
		
		out.putRaw(2, topic.getContent());
		
		out.flush();
		
		AgentConnection.Request request = new AgentConnection.Request(135, 0);
		request.setParams(content.toByteArray());
		connection.request(request);
		connection.waitForResult();
	}
	
	@FunctionTag
	public void sendNotificationToUser(double userId, Topic topic) throws InformException, IOException {
		checkConnection();
		
		topic.getRecipients();
		
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);

		out.putDouble(1, userId);
		out.putRaw(2, topic.getContent());
		
		out.flush();
		
		AgentConnection.Request request = new AgentConnection.Request(135, 0);
		request.setParams(content.toByteArray());
		connection.request(request);
		connection.waitForResult();
	}

	/**
	 * Sends request 73 and collects the tag-3 doubles from every result chunk as user ids,
	 * skipping other tags; a null result caches an empty set so the server is not asked again.
	 */
	private void updateConnectedUsers() throws InformException, IOException {
		if (users != null)
			return;

		checkConnection();

		DoubleSet found = new DoubleSet();

		AgentConnection.Request request = new AgentConnection.Request(73, 0);

		connection.request(request);
		connection.waitForResult();

		byte[][] chunks = request.getResult();
		if (chunks == null) {
			users = found;
			return;
		}

		for (byte[] result : chunks) {
			TaggedReader in = new TaggedReader(result);
			while (in.next()) {
				switch (in.getCurrentTag()) {
					case 3:
						found.add(in.getDouble());
					break;
				}
			}
		}
		users = found;
	}

	private void checkConnection() throws InformException {
		if (connection == null)
			throw new InformException("Соединение с " + connectionName + " закрыто");
	}

	public void connect(String serverName, String agentName, String userName, String password) throws IOException, InformException {
		// Closing first drops the old link and its cached user list, so a reconnect starts fresh.
		close();
		InetSocketAddress address = ScriptAgentConnection.s2a(serverName);
		connection = new ScriptAgentConnection(task.getHost(), address, serverName, agentName, userName, password);
	}

	@Override
	@FunctionTag
	public void close() throws IOException {
		if (connection != null) {
			users = null;
			try {
				connection.close();
			} catch (InformException e) {
				throw new IOException(e);
			}
			connection = null;
		}
	}

	@FunctionTag
	public static Object executeModule(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException {
		
		// Called with no argument, it throws IllegalStateException rather than sending a request.
		if (args.length < 1)
			throw new IllegalStateException();
		
		double nodeId = (ValueCaster.toNumber(args[0])).doubleValue();
		
		Scriptable arg = null;
		String[] names = null;
		ByteArrayOutputStream paramContent = null;
		
		if (args.length > 1 && args[1] != null && (args[1] instanceof Scriptable)) {
			
			arg = (Scriptable)args[1];
			Object[] ids = arg.getIds();
			
			if (ids != null && ids.length != 0) {
				
				names = new String[ids.length];
				
				paramContent = new ByteArrayOutputStream();
				TaggedWriter out = new TaggedWriter(paramContent);
				
				int index = 0;
				
				for (Object id : ids) {
					
					String name = ValueCaster.toString(id);
					names[index++] = name;
					
					Object value = arg.get(name, arg);
					
					// The name is already recorded, so a property without a value is still a
					// target when parameters are written back.
					if (value == Scriptable.NOT_FOUND)
						continue;
					
					ParametersList.storeNamedParameter(out, name, value);
				}
				
				out.flush();
			}
		}
		
		AgentConnection.Request request = new AgentConnection.Request(501, nodeId);
		
		// The parameter block is attached only when at least one value was stored: an empty
		// tag-153 marker followed by the parameters as raw tag 202.
		if (paramContent != null && paramContent.size() != 0) {
			
			ByteArrayOutputStream requestContent = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(requestContent);
			
			out.putEmpty(153);
			out.putRaw(202, paramContent);
			
			out.flush();
			
			request.setParams(requestContent.toByteArray());
		}
		
		ServerConnection self = (ServerConnection)thisObj;
		
		self.connection.request(request);
		self.connection.waitForResult();

		byte[][] result = request.getResult();
		// A null result returns null to the script and skips parameter write-back.
		if (result == null)
			return null;
		
		Object resObj = null; 

		for (int i = 0; i < result.length; i++) {
			TaggedReader in = new TaggedReader(result[i]);
			while (in.next()) {
		
				switch (in.getCurrentTag()) {
					case 3:
						TaggedReader resIn = in.getStreamReader();
						resObj = TaggedIOLibrary.deserializeToJS(cx, self.getParentScope(), resIn);
					break;
					
					case 153:
						if (arg != null && names != null && names.length != 0) {
							TaggedReader paramIn = in.getSubStreamReader();
							ParametersList.loadScriptParams(self.getParentScope(), paramIn, arg, names);
						}
					break;
				}
			}
		}

		return resObj;
		
		
	}

	/**
	 * Connection context whose remakeException builds the message as a fixed prefix, the given
	 * text, a newline and the cause's message, so the cause must not be null.
	 */
	public static class ScriptAgentConnectionContext extends AgentConnection.Context {

		public ScriptAgentConnectionContext(InetSocketAddress addr, String agent, String user) {
			super(addr, agent, user, 0);
		}
		
		
		class ServerConnectionException extends InformException {
			ServerConnectionException(String text, Throwable cause) {
				super(text, cause);
			}
		}
		
		@Override
		public InformException remakeException(String text, Throwable cause) {
			StringBuilder result = new StringBuilder();
			result
				.append("Подключение к серверу, ")
				.append(text)
				.append('\n')
				.append(cause.getMessage());
			return new ServerConnectionException(result.toString(), cause);
		}
		
	}
	
	/**
	 * Builds the context from the same address, agent and user that it passes to AgentConnection,
	 * with 0 for the numeric argument of both.
	 */
	class ScriptAgentConnection extends AgentConnection {

		public ScriptAgentConnection(ServerSideHost ssHost,
				InetSocketAddress address, String server, String agent,
				String user, String password) throws InformException {
			super(ssHost, address, agent, user, password, 0, new ScriptAgentConnectionContext(address, agent, user));
		}

	}
	
	
	private final Task task;
	private final String connectionName;

	/**
	 * Null means the list has not been fetched on the current link.
	 */
	private DoubleSet users = null;

	/**
	 * Null while not connected or after close.
	 */
	private ScriptAgentConnection connection = null;
}
