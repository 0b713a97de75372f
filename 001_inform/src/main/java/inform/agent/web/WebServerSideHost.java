package inform.agent.web;

import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;

import org.eclipse.jetty.io.AbstractConnection;
import org.mozilla.javascript.Scriptable;

/**
 * The host of work done for a web request: the rights of the web user, no tagged client. The work
 * is cancelled when the HTTP connection closes, or, for a request with an async id, when the
 * client cancels it; such a request also hands its state changes (caption, text, progress, log)
 * to the {@link FutureInfo} kept under the id in the session store, which the client polls.
 */
public class WebServerSideHost implements ServerSideHost {

	/** A web host that runs scripts itself. */
	public static class WithScriptable extends WebServerSideHost implements ScriptableHost {
		/**
		 * Both are null until the script runner sets them.
		 */
		private Scriptable topLevelScope;
		private Constants constants;

		public WithScriptable(double nodeId, Session.User user, AbstractConnection connection) {
			super(nodeId, user, connection);
		}

		@Override
		public SSContext getRootContext() {
			return getSSContext();
		}

		@Override
		public Scriptable getTopLevelScope() {
			return topLevelScope;
		}

		@Override
		public void setTopLevelScope(Scriptable topLevelScope) {
			this.topLevelScope = topLevelScope;
		}

		@Override
		public Constants getConstants() {
			return constants;
		}

		@Override
		public void setConstants(Constants constants) {
			this.constants = constants;
		}
	}

	private final long hostId = Core.newHostID();
	private final double nodeId;
	private final Session.User user;
	private final Session session;
	private final AbstractConnection connection;
	private final FutureInfo future;
	/**
	 * Used until setSSContext replaces it.
	 */
	private SSContext ssContext = new SSContext.DefaultContext();
	private Security security;
	private RequestStatistics.Value stat;
	/**
	 * Grown by personalSessionCreated; everything listed is closed by close().
	 */
	private ConnectionManager[] personalSessions = PersonalSessionHelper.init();

	/**
	 * Without an async id there is no session and no future, so change() drops every state update.
	 */
	public WebServerSideHost(double nodeId, Session.User user, AbstractConnection connection) {
		this.nodeId = nodeId;
		this.user = user;
		this.session = null;
		this.connection = connection;
		this.future = null;
	}

	/**
	 * A host of a request with an async id: its state is put into the session store under the id.
	 */
	public WebServerSideHost(double nodeId, Session session, String asyncId, AbstractConnection connection) {
		this.nodeId = nodeId;
		this.user = session.user();
		this.session = session;
		this.connection = connection;
		this.future = new FutureInfo();
		// Registered at construction, so the client can poll the id as soon as the work starts.
		session.store().put(asyncId, future);
	}

	public void setSSContext(SSContext ssContext) {
		this.ssContext = ssContext;
	}

	/** Closes the personal sessions opened by the work; an async request is done then. */
	public void close() {
		// The personal sessions are closed before the future finishes, so a polling client sees
		// the request done only after they are closed.
		PersonalSessionHelper.closeAll(this, personalSessions);
		if (future != null)
			future.finish();
	}

	/**
	 * Without a future (no async id) state updates are ignored.
	 */
	private void change(String name, String value) {
		if (future != null)
			future.change(name, value);
	}

	@Override
	public long getHostID() {
		return hostId;
	}

	@Override
	public double getUserID() {
		// With no user the id is 0.0, and security() falls back to Security.ZERO.
		return user == null ? 0.0 : user.id();
	}

	@Override
	public double getEffectiveUserID() {
		return getUserID();
	}

	@Override
	public void idle() {
		// the web request has no watchdog to tell that it is alive
	}

	@Override
	public void putRequestStateCaption(String val) {
		// String values go through JSON.toString. The progress numbers below are passed as plain
		// digits.
		change("caption", JSON.toString(val));
	}

	@Override
	public void putRequestStateText(String val) {
		change("text", JSON.toString(val));
	}

	@Override
	public void putRequestStateInstruction(String val) {
		change("instruction", JSON.toString(val));
	}

	@Override
	public void putRequestStateProgressMin(int val) {
		change("min", Integer.toString(val));
	}

	@Override
	public void putRequestStateProgressMax(int val) {
		change("max", Integer.toString(val));
	}

	@Override
	public void putRequestStateProgressPosition(int val) {
		change("position", Integer.toString(val));
	}

	@Override
	public void putRequestStateProgressVisible(boolean val) {
		change("visible", JSON.toString(val));
	}

	@Override
	public void putRequestStateLog(String val) {
		change("log", JSON.toString(val));
	}

	@Override
	public void putRequestStateEnter() {
		// Enter and leave carry no value; "true" only marks the event.
		change("enter", "true");
	}

	@Override
	public void putRequestStateLeave() {
		change("leave", "true");
	}

	@Override
	public void writeLog(String s) throws Exception {
		// writeLog and writeLogLine both send "log"; only appendToLog sends "append".
		putRequestStateLog(s);
	}

	@Override
	public void appendToLog(String s) throws Exception {
		change("append", JSON.toString(s));
	}

	@Override
	public void writeLogLine(String s) throws Exception {
		putRequestStateLog(s);
	}

	@Override
	public VersionInfo getClientVersion() {
		return null;
	}

	@Override
	public double getNodeID() {
		return nodeId;
	}

	@Override
	public double getSessionID() {
		return session == null ? 0.0 : session.getSessionId();
	}

	@Override
	public void sendResult() {
		// the servlet writes the answer of the web request itself
	}

	@Override
	public Client client() {
		return null;
	}

	/**
	 * Synchronized so concurrent callers share one lazily built Security.
	 */
	@Override
	public synchronized Security security() {
		if (security == null)
			security = user == null ? Security.ZERO : new Security(user.id());
		return security;
	}

	@Override
	public DatabaseDescriptor getDBLogin(DatabaseDescriptor nm) {
		// The descriptor is returned unchanged; no per-user login is substituted.
		return nm;
	}

	@Override
	public RequestStatistics.Value rqstat() {
		return stat;
	}

	@Override
	public void rqstat(RequestStatistics.Value val) {
		stat = val;
	}

	@Override
	public void personalSessionCreated(ConnectionManager ps) {
		personalSessions = PersonalSessionHelper.add(personalSessions, ps);
	}

	@Override
	public void personalSessionClosed(ConnectionManager ps) {
		PersonalSessionHelper.remove(personalSessions, ps);
	}

	@Override
	public SSContext getSSContext() {
		return ssContext;
	}

	@Override
	public boolean isCancelled() {
		return getCancelReason() != null;
	}

	@Override
	public String getCancelReason() {
		// The first reason that applies wins: user cancel of an async request, then a closed
		// connection, then a stopped agent.
		if (future != null && future.isCancelled())
			return "Выполнение запроса отменено пользователем";
		// A host without a connection is cancelled only by the other two reasons.
		if (connection != null && !connection.getEndPoint().isOpen())
			return "Соединение с клиентом закрыто";
		if (Core.isAgentStopped())
			return "Агент остановлен";
		return null;
	}

	@Override
	public void sendTraceLabel(SSContext ctx, String lbl) {
		// String.valueOf turns a null label into "null" instead of failing.
		change("trace", JSON.toString(ctx == null ? String.valueOf(lbl) : ctx + ": " + lbl));
	}

	@Override
	public void standing(long lasted) {
		// web requests are not watched by their standing time
	}

	@Override
	public String toLogString() {
		// Shape: "web ws:<session> u:<user> n:<node>". The ws part appears only for a host with a
		// session.
		StringBuilder out = new StringBuilder("web");
		if (session != null)
			out.append(" ws:").append(session.getSessionId());
		out.append(" u:").append(NumberConverter.doubleToString(getUserID()));
		out.append(" n:").append(NumberConverter.doubleToString(nodeId));
		return out.toString();
	}
}
