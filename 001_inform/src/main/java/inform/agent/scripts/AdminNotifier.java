/*
 * Runs a configured notification script module with a given message. execute wraps
 * executeWithExceptions, logging any throwable and returning false. The worker reads the module id
 * from the server node descriptor and returns false when it is zero. Otherwise it builds a minimal
 * host (user 0, no client, state and log output ignored), opens a connection manager, and loads a
 * ServerTask. It sets the notify_message parameter, runs the compiled script and its optional
 * onExecute handler, and then commits unless modified rows remain. Task, manager and host are
 * closed in that order in nested finally blocks.
 */
package inform.agent.scripts;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Client;
import inform.agent.net.Security;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

public class AdminNotifier {

	public static boolean execute(String notifyMessage) {
		try {
			return executeWithExceptions(notifyMessage);
		} catch (Throwable oops) {
			Core.logger.error("AdminNotifier", oops);
			return false;
		}
	}
	
	public static boolean executeWithExceptions(String notifyMessage) throws IOException, SQLException, IllegalAccessException, InstantiationException, InvocationTargetException {
		// Zero here means no notification module is configured.
		final double nodeId = MtdEngine.serverNode().descriptor().adminNotifyModule;
		if (nodeId == 0) {
			return false;
		}
		final BasicNode node = (BasicNode) MtdEngine.getValidNode(nodeId);
		final SSHost host = new SSHost(nodeId);
		try {
			final ConnectionManager cm = ConnectionManager.create(host, "AdminNotifier::process");
			try {
				// The task gets no parent and no constants, only this host and manager.
				final ServerTask task = new ServerTask(null, nodeId, host, cm, null);
				try {
					task.load();
					
					// установка параметра
					for (Parameter p : task.getParameters().values()) {
						// Only the first parameter with this exact name is set; if the module
						// declares none, the script runs without the message.
						if ("notify_message".equals(p.getName())) {
							p.setAsString(notifyMessage);
							break;
						}
					}
					
					final Context cx = ContextFactory.getGlobal().enterContext();
					try {
						// The scope is attached before the script runs so that its top-level code
						// sees the global objects.
						task.setParentScope(ScriptableRequest.createTopLevelScope(cx, task, host, cm));
						org.mozilla.javascript.Script script = CompiledScriptsCache.get(node);
						script.exec(cx, task);
						// The onExecute handler is called by name with no arguments, and only when
						// a name is set.
						if (!Strings.isVoid(task.getOnExecute())) {
							ScriptableObject.callMethod(task, task.getOnExecute(), new Object[0]);
						}
						// Leftover modifications are only logged here, without commit or
						// exception, and the method still returns true.
						if (cm.hasModifications()) {
							Core.logger.warn("Имеются несохраненные модификации в модуле " + node.toLogString());
						} else {
							cm.commit();
						}
						return true;
					} finally {
						Context.exit();
					}
				} finally {
					// Closed before the manager is released, so its own objects shut down while
					// the connection is still held.
					task.close();
				}
			} finally {
				cm.release();
			}
		} finally {
			// Closes any personal sessions opened while the script ran, even after a failure.
			host.close();
		}
	}

	/**
	 * Host with its own id from Core.newHostID and no client; it keeps track of personal sessions,
	 * while user ids are 0 and request state and log calls do nothing.
	 */
	private static class SSHost implements ServerSideHost {

		final SSContext ssContext = new SSContext.DefaultContext();
		final long hostId = Core.newHostID();
		final double nodeId;
		/**
		 * add may return a new array, so its result is stored; the result of remove is not used.
		 */
		ConnectionManager[] personalSessions = PersonalSessionHelper.init();

		SSHost(double nodeId) {
			this.nodeId = nodeId;
		}

		@Override
        public long getHostID() {
	        return hostId;
        }

		@Override
        public double getNodeID() {
	        return nodeId;
        }

		@Override
        public void personalSessionCreated(ConnectionManager ps) {
			personalSessions = PersonalSessionHelper.add(personalSessions, ps);
	    }

		@Override
        public void personalSessionClosed(ConnectionManager ps) {
			PersonalSessionHelper.remove(personalSessions, ps);
	    }
		
		void close() {
			PersonalSessionHelper.closeAll(this, personalSessions);
		}

		@Override
        public void idle() {
	        // empty
        }

		@Override
        public double getUserID() {
	        return 0;
        }

		@Override
        public double getEffectiveUserID() {
	        return 0;
        }

		@Override
        public void putRequestStateCaption(String v) {
	        // empty
        }

		@Override
        public void putRequestStateText(String v) {
	        // empty
        }

		@Override
        public void putRequestStateInstruction(String v) {
	        // empty
        }

		@Override
        public void putRequestStateProgressMin(int v) {
	        // empty
        }

		@Override
        public void putRequestStateProgressMax(int v) {
	        // empty
        }

		@Override
        public void putRequestStateProgressPosition(int v) {
	        // empty
        }

		@Override
        public void putRequestStateProgressVisible(boolean v) {
	        // empty
        }

		@Override
        public void putRequestStateLog(String v) {
	        // empty
        }

		@Override
        public void putRequestStateEnter() {
	        // empty
        }

		@Override
        public void putRequestStateLeave() {
	        // empty
        }

		@Override
        public void writeLog(String v) {
	        // empty
        }

		@Override
        public void appendToLog(String v) {
	        // empty
        }

		@Override
        public void writeLogLine(String v) {
	        // empty
        }

		@Override
        public VersionInfo getClientVersion() {
	        return null;
        }

		@Override
        public double getSessionID() {
	        return 0;
        }

		@Override
        public void sendResult() {
	        // empty
        }

		@Override
        public Client client() {
	        return null;
        }

		@Override
        public Security security() {
	        // Gives the script the ZERO security value, since there is no client.
	        return Security.ZERO;
        }

		@Override
        public DatabaseDescriptor getDBLogin(DatabaseDescriptor v) {
	        return null;
        }

		@Override
        public RequestStatistics.Value rqstat() {
	        return null;
        }

		@Override
        public void rqstat(RequestStatistics.Value v) {
	        // empty
        }

		@Override
        public SSContext getSSContext() {
	        return ssContext;
        }

		@Override
        public boolean isCancelled() {
	        // Never reports cancellation, so the script runs to its end.
	        return false;
        }

		@Override
        public void sendTraceLabel(SSContext context, String text) {
	        // empty
        }

		@Override
        public void standing(long time) {
	        // empty
        }

		@Override
        public String toLogString() {
	        return "AdminNotifier";
        }

		@Override
        public String getCancelReason() {
	        return null;
        }
	}
}
