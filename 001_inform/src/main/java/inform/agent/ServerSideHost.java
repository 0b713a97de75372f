/*
 * Declares, as signatures only, what a request host offers to server-side code: identity lookups
 * (host, user, effective user, node, session, client version), request-state and progress updates,
 * log output, access to client, security and database logins, the per-request
 * RequestStatistics.Value, tracking of personal sessions, cancellation queries and result sending.
 * Behavior and threading are left to implementations.
 */
package inform.agent;

import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public interface ServerSideHost 
{
	long getHostID();
	double getUserID();
	double getEffectiveUserID();
	void idle();
	void putRequestStateCaption(String val) throws Exception;
	void putRequestStateText(String val) throws Exception;
	void putRequestStateInstruction(String val) throws Exception;
	void putRequestStateProgressMin(int val) throws Exception;
	void putRequestStateProgressMax(int val) throws Exception;
	void putRequestStateProgressPosition(int val) throws Exception;
	void putRequestStateProgressVisible(boolean val) throws Exception;
	void putRequestStateLog(String val) throws Exception;
	void putRequestStateEnter() throws Exception;
	void putRequestStateLeave() throws Exception;
	void writeLog(String s) throws Exception;
	void appendToLog(String s) throws Exception;
	void writeLogLine(String s) throws Exception;
	inform.agent.VersionInfo getClientVersion();
	double getNodeID();
	double getSessionID();
	void sendResult() throws Exception;
	inform.agent.net.Client client();
	inform.agent.net.Security security();
	inform.agent.db.connect.DatabaseDescriptor getDBLogin(inform.agent.db.connect.DatabaseDescriptor nm) throws SQLException;
	/**
	 * The Value exchanged here reads the calling thread's CPU times in reset and apply, so one
	 * thread should drive it from reset through apply.
	 */
	inform.agent.RequestStatistics.Value rqstat();
	void rqstat(inform.agent.RequestStatistics.Value val);
	void personalSessionCreated(inform.agent.db.connect.ConnectionManager session);
	void personalSessionClosed(inform.agent.db.connect.ConnectionManager session);
	SSContext getSSContext();
	boolean isCancelled();
	String getCancelReason();
	void sendTraceLabel(SSContext ctx, String lbl) throws Exception;
	void standing(long lasted);
	String toLogString();
}
