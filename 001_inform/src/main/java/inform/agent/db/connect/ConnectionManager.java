package inform.agent.db.connect;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
  Подключения задачи, запроса или личной сессии к базам данных: по одному на базу, с общей
  фиксацией и откатом.
 */
public class ConnectionManager extends AbstractConnectionManager {
 /** Personal sessions by their number (the request header carries it). */
 private static final Map<Integer, ConnectionManager> PERSONAL_SESSIONS = new HashMap<Integer, ConnectionManager>();
 /**
  * Guarded by the PERSONAL_SESSIONS lock. Numbers start at 1, so none is ever -1.
  */
 private static int personalSessionIdGenerator;

 public final SSContext context;
 private final ServerSideHost host;
 private final String name;
 /** Connections with the database's own login, whatever login the host has. */
 private final boolean privileged;
 /** The personal session whose connections this manager works in, when captured from one. */
 private final ConnectionManager parent;
 /**
  * One connection per database id. Insertion order is kept, so commit, rollback and release visit
  * the databases in the order they were first used.
  */
 private final Map<Double, DatabaseConnection> connections = new LinkedHashMap<Double, DatabaseConnection>();
 /** The lease under which each connection was got: one its user has closed is the manager's no more. */
 private final Map<DatabaseConnection, Integer> leases = new HashMap<DatabaseConnection, Integer>();
 /**
  * In root mode a captured manager uses connections of its own instead of the session's.
  */
 private boolean root;
 /** Number of the personal session, -1 for an ordinary manager. */
 private int personalSessionId = -1;
 private boolean released;

 public ConnectionManager(SSContext context, String name) {
  this(context, null, name, false, null);
 }

 public ConnectionManager(SSContext context, String name, boolean privileged) {
  this(context, null, name, privileged, null);
 }

 private ConnectionManager(SSContext context, ServerSideHost host, String name, boolean privileged, ConnectionManager parent) {
  this.context = context;
  this.host = host;
  this.name = name;
  this.privileged = privileged;
  this.parent = parent;
 }

 /** A manager for the work of a host. */
 public static ConnectionManager create(ServerSideHost host, String name) {
  return new ConnectionManager(host == null ? null : host.getSSContext(), host, name, false, null);
 }

 /**
  * A manager for a request: with a personal session number (not -1) it works in the connections
  * and the transaction of that session, otherwise it has connections of its own.
  */
 public static ConnectionManager capture(int requestSessionId, ServerSideHost host, String name) {
  if (requestSessionId == -1) return create(host, name);
  ConnectionManager session;
  synchronized (PERSONAL_SESSIONS) {session = PERSONAL_SESSIONS.get(requestSessionId);}
  // A session opened with a host is reached only from a host of the same client session. One
  // opened without a host is reached from any request.
  if (session == null || session.host != null && (host == null || session.host.getSessionID() != host.getSessionID()))
   throw new InformException("Личная сессия БД "+requestSessionId+" не найдена");
  return new ConnectionManager(host == null ? null : host.getSSContext(), host, name, false, session);
 }

 /**
  * Opens a personal session of the host: its connections and transaction live until it is
  * released; requests reach it by its number (getPersonalSessionId()).
  */
 public static ConnectionManager createPersonalSession(ServerSideHost host, String name) {
  ConnectionManager session = create(host, name);
  synchronized (PERSONAL_SESSIONS) {
   // The number is taken and registered under one lock, so no two sessions get the same number.
   session.personalSessionId = ++personalSessionIdGenerator;
   PERSONAL_SESSIONS.put(session.personalSessionId, session);
  }
  if (host != null) host.personalSessionCreated(session);
  return session;
 }

 /**
  * The personal session itself (to commit, roll back or close it), when it was opened in the
  * client session of the host; a session of another client session is not given out.
  */
 public static ConnectionManager getPersonalSession(int personalSessionId, ServerSideHost host) {
  if (personalSessionId == -1) throw new InformException("Запрос выполняется вне личной сессии БД");
  ConnectionManager session;
  synchronized (PERSONAL_SESSIONS) {session = PERSONAL_SESSIONS.get(personalSessionId);}
  // A session opened with a host is given only to a host of the same client session.
  if (session == null || session.host != null && session.host.getSessionID() != host.getSessionID())
   throw new InformException("Личная сессия БД "+personalSessionId+" не найдена");
  return session;
 }

 /**
  * Ends the personal sessions opened in a client session that is gone: what they did not commit is
  * rolled back.
  */
 public static void releasePersonalSessions(double sessionId) {
  List<ConnectionManager> sessions = new ArrayList<ConnectionManager>();
  // Collected under the lock and released outside it: release() removes the session from this map,
  // which would break the iteration over values().
  synchronized (PERSONAL_SESSIONS) {
   for (ConnectionManager session : PERSONAL_SESSIONS.values())
    if (session.host != null && session.host.getSessionID() == sessionId) sessions.add(session);
  }
  for (ConnectionManager session : sessions) session.release();
 }

 /** Number of the personal session, -1 when the manager is not one. */
 public int getPersonalSessionId() {return parent != null ? parent.personalSessionId : personalSessionId;}

 public ServerSideHost getSSHost() {return host;}

 @Override
 public boolean isPersonalSession() {return parent != null || personalSessionId != -1;}

 @Override
 public void rootConnectionMode(boolean root) {this.root = root;}

 /** Whether connections and the transaction are the personal session's (not this manager's). */
 private boolean shared() {return parent != null && !root;}

 @Override
 public synchronized DatabaseConnection getConnection(double databaseId, String name) throws SQLException {
  // While shared, this manager's released flag and maps are not used at all.
  if (shared()) return parent.getConnection(databaseId, name);
  if (released) throw new SQLException("Менеджер подключений "+this.name+" уже освобождён");
  DatabaseConnection c = connections.get(databaseId);
  // A connection its user has closed may belong to another holder now, so a fresh one is got;
  // put() replaces the entry.
  if (c != null && !held(c)) c = null;
  if (c == null) {
   DatabaseDescriptor dd = descriptor(databaseId);
   c = dd.connect(host, privileged, name, context);
   // Data changes through these connections are audited where the database asks for it.
   if (dd.isAuditEnabled() && host != null)
    c.setTableDataAudit(new TableDataAudit(context, c, host.getUserID(), host.getEffectiveUserID(), 0, 0,
                                           host.getSessionID()));
   connections.put(databaseId, c);
   // The lease number is taken right after connect, before any other user can get the connection.
   leases.put(c, c.lease());
  }
  return c;
 }

 /** The connection is still the one this manager got (its user has not closed it). */
 private boolean held(DatabaseConnection c) {
  // Every connection in connections has an entry here, so get() does not give null. The Integer is
  // unboxed, so this compares numbers, not objects.
  return leases.get(c) == c.lease();
 }

 private static DatabaseDescriptor descriptor(double databaseId) {
  if (databaseId == DatabaseDescriptor.METABASE_ID) return DatabaseDescriptor.getMetabase();
  Node node = MtdEngine.getValidNode(databaseId);
  if (!(node instanceof DatabaseNode))
   throw new InformException("Узел "+NumberConverter.doubleToString(databaseId)+" не является соединением с базой данных");
  return ((DatabaseNode)node).getDescriptor();
 }

 @Override
 public synchronized void commit() throws SQLException {
  // In a personal session the transaction is ended by the session's own requests.
  if (shared()) return;
  // Connections closed by their user are skipped; they may be serving someone else.
  for (DatabaseConnection c : connections.values()) if (held(c)) c.commit();
 }

 @Override
 public synchronized void rollback() throws SQLException {
  if (shared()) return;
  for (DatabaseConnection c : connections.values()) if (held(c)) c.rollback();
 }

 /**
  * Closes the connections: what was not committed is rolled back. A manager captured from a
  * personal session leaves the session's connections open; a personal session itself ends here.
  */
 @Override
 public synchronized void release() {
  if (released) return;
  // Set first, so a second release() returns at once and getConnection() refuses from now on.
  released = true;
  if (personalSessionId != -1) {
   // Removed before the connections close, so no new request can capture a session that is ending.
   synchronized (PERSONAL_SESSIONS) {PERSONAL_SESSIONS.remove(personalSessionId);}
  }
  // One failing close is logged and the rest are still closed.
  for (DatabaseConnection c : new ArrayList<DatabaseConnection>(connections.values())) {
   if (!held(c)) continue;
   try {c.close();}
   catch (Throwable ex) {Core.logger.error(null, ex);}
  }
  connections.clear();
  leases.clear();
 }

 @Override
 public Connector metadataConnector(String name) {
  return new Connector.Managed(this, name);
 }

 @Override
 public String toString() {
  return name+(isPersonalSession() ? " (личная сессия "+getPersonalSessionId()+')' : "");
 }
}
