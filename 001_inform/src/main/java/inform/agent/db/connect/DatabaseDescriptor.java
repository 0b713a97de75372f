package inform.agent.db.connect;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.DBConf;
import inform.agent.DatasourceStatistics;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
  Описание одной базы данных (сервер, пользователь, пароль, схема) с пулом её подключений.
 */
public class DatabaseDescriptor {
 /** Id of the metabase node. */
 public static final double METABASE_ID = 2.0;

 /** Tags of the content of a database node (and of a database description in a request). */
 private static final int TAG_KIND = 1;
 private static final int TAG_SERVER = 2;
 private static final int TAG_USER = 3;
 private static final int TAG_PASSWORD = 4;
 private static final int TAG_SCHEME = 5;
 private static final int TAG_EXTERNAL = 6;
 private static final int TAG_AUDIT = 7;
 private static final int TAG_AUDIT_SCHEME = 8;
 private static final int TAG_DETAIL_AUDIT_SCHEME = 9;
 private static final int TAG_CONF_NAME = 17;

 /** Longest wait for a free connection of a full pool, ms. */
 private static final long MAX_POOL_WAIT = 60000L;

 /**
  * Built on first use and kept for the life of the process; guarded by the class lock, which
  * countWait shares.
  */
 private static DatabaseDescriptor metabase;
 /**
  * Keyed by node id and guarded by its own monitor. The metabase never enters it, since
  * getDatabase answers METABASE_ID before the lookup.
  */
 private static final Map<Double, DatabaseDescriptor> DATABASES = new HashMap<Double, DatabaseDescriptor>();
 /** Every descriptor that has opened a connection, for the pool maintenance and statistics. */
 private static final ArrayList<DatabaseDescriptor> POOLS = new ArrayList<DatabaseDescriptor>();

 /**
  * The wait totals are guarded by the class lock. lastPoolCheck is guarded by the POOLS lock.
  */
 private static long totalWaitTime;
 private static int totalWaitsCount;
 private static long lastPoolCheck;

 private final double nodeId;
 private final DatabaseType type;
 private final String server;
 private final String userName;
 private final String password;
 private final String scheme;
 private final boolean external;
 private final boolean auditEnabled;
 private final String auditScheme;
 private final String detailAuditScheme;

 /** SQL counters of this database, by datasource. */
 public final SqlStatistics statistics = new SqlStatistics();

 // pool
 private final ArrayDeque<DatabaseConnection> idle = new ArrayDeque<DatabaseConnection>();
 /**
  * Counts every connection of this pool: idle, in use, and ones still being opened. It is guarded
  * by this, and opened is never below idle.size(). maxOpened and gatheredConnects start anew at
  * each statistics slice.
  */
 private int opened;
 private int maxOpened;
 private int gatheredConnects;
 /**
  * True while the pool is in POOLS. destroyPool clears it, so connections given back afterwards
  * are closed instead of kept. The next acquire registers the pool again.
  */
 private boolean registered;

 private DatabaseDescriptor(double nodeId, DatabaseType type, String server, String userName, String password,
                            String scheme, boolean external, boolean auditEnabled, String auditScheme,
                            String detailAuditScheme) {
  this.nodeId = nodeId;
  this.type = type;
  this.server = server;
  this.userName = userName;
  this.password = password;
  this.scheme = scheme;
  this.external = external;
  this.auditEnabled = auditEnabled;
  this.auditScheme = auditScheme;
  this.detailAuditScheme = detailAuditScheme;
 }

 /** The metabase as the ini file sets it. */
 public static synchronized DatabaseDescriptor getMetabase() {
  if (metabase == null) {
   String pwd = Ini.MetabasePassword;
   // A named configuration of the host supplies the password.
   if (!Strings.isVoid(Ini.MetabaseDBConf)) pwd = new DBConf(Ini.MetabaseDBConf).password;
   metabase = new DatabaseDescriptor(METABASE_ID, DatabaseType.getMetabaseType(), Ini.MetabaseDB, Ini.MetabaseLogin,
                                     pwd, Ini.MetabaseScheme, false, !Strings.isVoid(Ini.MetabaseLogScheme),
                                     Ini.MetabaseLogScheme, null);
  }
  return metabase;
 }

 /** The database of a connection node; built once from the node content and kept by node id. */
 public static DatabaseDescriptor getDatabase(DatabaseNode node) throws InformException {
  // The metabase comes from the ini file, never from node content.
  if (node.getId() == METABASE_ID) return getMetabase();
  synchronized (DATABASES) {
   DatabaseDescriptor result = DATABASES.get(node.getId());
   if (result == null) {
    // On a read failure nothing is stored, so the next call reads the node again.
    try {result = read(node.getId(), new TaggedReader(node.getContent()));}
    catch (IOException|RuntimeException ex) {
     throw InformException.detail(ex, "Ошибка чтения описания БД узла "+NumberConverter.doubleToString(node.getId()));
    }
    DATABASES.put(node.getId(), result);
   }
   return result;
  }
 }

 /** A database described by a request (not kept). */
 public static DatabaseDescriptor getDatabase(TaggedReader reader) throws IOException {
  // Node id 0 is kept nowhere. getNodeId gives 0, and messages leave out the database number.
  return read(0, reader);
 }

 /** Forgets the description of a node, e.g. after its content changed; its pool is closed. */
 public static void invalidate(double nodeId) {
  DatabaseDescriptor dd;
  // Removed under the map lock but closed outside it, so slow closing does not block lookups of
  // other nodes.
  synchronized (DATABASES) {dd = DATABASES.remove(nodeId);}
  if (dd != null) dd.destroyPool();
 }

 private static DatabaseDescriptor read(double nodeId, TaggedReader in) throws IOException {
  // With no kind tag the descriptor takes the metabase kind. Unknown tags are skipped, and for a
  // repeated tag the last value wins.
  int kind = Ini.MetabaseDBKind;
  String server = null, user = null, pwd = null, sch = null, as = null, das = null, conf = null;
  boolean ext = false, audit = false;
  try {
   while (in.next()) {
    switch (in.getCurrentTag()) {
     case TAG_KIND: kind = in.getInt(); break;
     case TAG_SERVER: server = in.getString(); break;
     case TAG_USER: user = in.getString(); break;
     case TAG_PASSWORD: pwd = in.getString(); break;
     case TAG_SCHEME: sch = in.getString(); break;
     case TAG_EXTERNAL: ext = in.getBooleanDef(true); break;
     case TAG_AUDIT: audit = in.getBooleanDef(true); break;
     case TAG_AUDIT_SCHEME: as = in.getString(); break;
     case TAG_DETAIL_AUDIT_SCHEME: das = in.getString(); break;
     case TAG_CONF_NAME: conf = in.getString(); break;
    }
   }
  }
  catch (inform.adt.taggedio.TaggedReaderException ex) {throw InformException.wrap(ex);}
  // A named configuration of the host supplies the password.
  if (!Strings.isVoid(conf)) pwd = new DBConf(conf).password;
  // An unknown kind throws InformException here; getDatabase(node) adds the node id to it.
  return new DatabaseDescriptor(nodeId, DatabaseType.get(kind), server, user, pwd, sch, ext, audit, as, das);
 }

 public DatabaseType getDatabaseType() {return type;}
 public String getServer() {return server;}
 public String getUserName() {return userName;}
 /**
  * A missing password goes to the driver as an empty string.
  */
 public String getPassword() {return password == null ? "" : password;}
 /**
  * The id is truncated to a whole number.
  */
 public long getNodeId() {return (long)nodeId;}
 public boolean isExternal() {return external;}
 public boolean isAuditEnabled() {return auditEnabled;}
 public String getAuditScheme() {return auditScheme;}
 public String getDetailAuditScheme() {return detailAuditScheme;}

 /** The scheme of the database; with none and a database that uses the user scheme, the login. */
 public String getScheme() {
  // Example: an Oracle database with no scheme and login SCOTT gives SCOTT. Other kinds with no
  // scheme give null, and tables are then not qualified.
  if (Strings.isVoid(scheme) && type.useUserScheme()) return userName;
  return Strings.isVoid(scheme) ? null : scheme;
 }

 /** Text naming the database in messages; the password is never shown. */
 public String getLogConnectionString(String target) {
  StringBuilder sb = new StringBuilder();
  sb.append(target != null ? target : server).append(" (").append(type.caption);
  if (!Strings.isVoid(userName)) sb.append(", ").append(userName);
  if (nodeId != 0) sb.append(", БД ").append(NumberConverter.doubleToString(nodeId));
  return sb.append(')').toString();
 }

 /** Appends the table name qualified with the scheme of the database. */
 public void appendTableRawName(String rawName, StringBuilder sql) {
  String s = getScheme();
  if (!Strings.isVoid(s)) sql.append(s).append('.');
  sql.append(rawName);
 }

 /** Appends the name of an audit table, qualified with the audit scheme (else the scheme). */
 public void appendAuditTableRawName(String rawName, StringBuilder sql) {
  // With neither scheme set on Oracle, audit tables are qualified with the login.
  String s = Strings.isVoid(auditScheme) ? getScheme() : auditScheme;
  if (!Strings.isVoid(s)) sql.append(s).append('.');
  sql.append(rawName);
 }

 /**
  * A connection for the work of a host; the host may give its own login for this database. The
  * connection goes back to the pool on close().
  */
 public DatabaseConnection connect(ServerSideHost host, String name) throws SQLException {
  return connect(host, false, name, host == null ? null : host.getSSContext());
 }

 /** A connection for a host in the script context ctx; privileged ignores the host's own login. */
 DatabaseConnection connect(ServerSideHost host, boolean privileged, String name, SSContext ctx) throws SQLException {
  DatabaseDescriptor dd = this;
  if (host != null && !privileged) {
   // A host login is a descriptor of its own, so the connection comes from that descriptor's pool
   // and counts against its limit.
   DatabaseDescriptor login = host.getDBLogin(this);
   if (login != null) dd = login;
  }
  return dd.acquire(name, ctx);
 }

 /** A connection with the login of the description itself, whoever works. */
 public DatabaseConnection connectPrivileged(String name) throws SQLException {
  return acquire(name, null);
 }

 /**
  * The slot is reserved (opened++) under the lock, but the physical connection is opened outside
  * it, so a slow server does not block other callers. A failed open gives the slot back.
  */
 private DatabaseConnection acquire(String name, SSContext ctx) throws SQLException {
  DatabaseConnection c = null;
  long waitStart = 0;
  synchronized (this) {
   if (!registered) {
    synchronized (POOLS) {POOLS.add(this);}
    registered = true;
   }
   while (true) {
    long now = System.currentTimeMillis();
    // Idle connections are taken newest first, so the oldest ones age out and closeExpired closes
    // them.
    c = idle.pollLast();
    if (c != null) {
     if (now - c.lastUse > Ini.ConnectionLifetime) {
      // Too old to be trusted: the server may have dropped it meanwhile.
      opened--;
      c.physicalClose();
      c = null;
      continue;
     }
     break;
    }
    // A limit of zero or below means no limit.
    if (opened < Ini.DbConnectionsLimit || Ini.DbConnectionsLimit <= 0) {
     opened++;
     if (opened > maxOpened) maxOpened = opened;
     gatheredConnects++;
     break;
    }
    // waitStart == 0 marks "not waiting yet". Waiting goes in 1 s steps, so the 60 s limit is
    // checked even with no notify; a timeout comes after about 60 to 61 s.
    if (waitStart == 0) waitStart = now;
    else if (now - waitStart > MAX_POOL_WAIT) {
     countWait(now - waitStart);
     throw new SQLException("Нет свободного подключения к БД "+getLogConnectionString(null)+
                            " (ограничение "+Ini.DbConnectionsLimit+')');
    }
    // wait() releases this monitor, so release() can hand over a connection meanwhile.
    try {wait(1000);}
    catch (InterruptedException ex) {
     Thread.currentThread().interrupt();
     throw new SQLException("Ожидание подключения к БД прервано", ex);
    }
   }
  }
  // Counts one wait per acquire that had to wait. A timed-out wait was already counted before the
  // throw.
  if (waitStart != 0) countWait(System.currentTimeMillis() - waitStart);
  if (c == null) {
   try {
    c = type.newConnection(this);
    c.open();
   }
   catch (SQLException|RuntimeException ex) {
    // c is still null here if newConnection itself failed.
    if (c != null) c.physicalClose();
    synchronized (this) {opened--; notifyAll();}
    throw ex;
   }
  }
  // Done outside the lock; the connection now belongs to the caller until close().
  c.attach(name, ctx);
  return c;
 }

 private static synchronized void countWait(long time) {
  totalWaitTime += time;
  totalWaitsCount++;
 }

 /** Takes back a connection closed by its user. */
 void release(DatabaseConnection c, boolean reusable) {
  // Both branches notify: a waiter gets either an idle connection or a free slot.
  synchronized (this) {
   if (reusable && registered) {
    c.lastUse = System.currentTimeMillis();
    idle.addLast(c);
   }
   else opened--;
   notifyAll();
  }
  if (!reusable || !registered) c.physicalClose();
 }

 private void destroyPool() {
  ArrayList<DatabaseConnection> list;
  synchronized (this) {
   list = new ArrayList<DatabaseConnection>(idle);
   // Only idle connections are counted out here. Connections in use stay counted until release,
   // which closes them because registered is now false.
   opened -= idle.size();
   idle.clear();
   registered = false;
   notifyAll();
  }
  // Lock order is this, then POOLS (see acquire). Code holding POOLS never takes a descriptor
  // lock, so the two cannot deadlock.
  synchronized (POOLS) {POOLS.remove(this);}
  for (DatabaseConnection c : list) c.physicalClose();
 }

 /** Closes every pooled connection; connections in use are closed when given back. */
 public static void destroyPools() {
  ArrayList<DatabaseDescriptor> list;
  synchronized (POOLS) {list = new ArrayList<DatabaseDescriptor>(POOLS);}
  for (DatabaseDescriptor dd : list) dd.destroyPool();
 }

 /**
  * Periodic work of the main loop: closes connections idle longer than the connection lifetime,
  * at most once per connection check interval.
  */
 public static void statTrySlice(long time) {
  ArrayList<DatabaseDescriptor> list;
  synchronized (POOLS) {
   // Checked and stamped under the POOLS lock, so concurrent callers sweep at most once per
   // interval.
   if (time - lastPoolCheck < Ini.ConnectionCheckInterval) return;
   lastPoolCheck = time;
   list = new ArrayList<DatabaseDescriptor>(POOLS);
  }
  for (DatabaseDescriptor dd : list) dd.closeExpired(time);
 }

 private void closeExpired(long time) {
  ArrayList<DatabaseConnection> expired = new ArrayList<DatabaseConnection>();
  synchronized (this) {
   for (Iterator<DatabaseConnection> i = idle.iterator(); i.hasNext();) {
    DatabaseConnection c = i.next();
    // The same age rule acquire uses for an idle connection.
    if (time - c.lastUse > Ini.ConnectionLifetime) {
     i.remove();
     opened--;
     expired.add(c);
    }
   }
  }
  for (DatabaseConnection c : expired) c.physicalClose();
 }

 /** Total time (ms) spent waiting for a free connection of a full pool, since the start. */
 public static synchronized long getCurrentTotalWaitTime() {return totalWaitTime;}

 /** Number of waits for a free connection of a full pool, since the start. */
 public static synchronized int getCurrentTotalWaitsCount() {return totalWaitsCount;}

 /**
  * Writes one line per pool into a statistics time slice: connections open, idle, the most open
  * at once, connections opened and the SQL counters since the last slice; then starts the counters
  * anew.
  */
 public static void poolGatheredWorkloadInfoSTS(Writer out) throws IOException {
  ArrayList<DatabaseDescriptor> list;
  synchronized (POOLS) {list = new ArrayList<DatabaseDescriptor>(POOLS);}
  for (DatabaseDescriptor dd : list) {
   int o, i, m, g;
   // Read and reset in one step under the pool lock. The next slice's maximum starts from the
   // connections open now, not from zero.
   synchronized (dd) {
    o = dd.opened;
    i = dd.idle.size();
    m = dd.maxOpened;
    g = dd.gatheredConnects;
    dd.maxOpened = o;
    dd.gatheredConnects = 0;
   }
   DatasourceStatistics s = dd.statistics.pollSlice();
   // One line per pool, e.g. {dbpool:{db:12,srv:"host",open:3,idle:1,max:4,new:2,sc:...}}.
   // Backslash and quote in the server are escaped, and a null server is written as null.
   out.append("{dbpool:{db:").append(Long.toString(dd.getNodeId()))
      .append(",srv:\"").append(String.valueOf(dd.server).replace("\\", "\\\\").replace("\"", "\\\""))
      .append("\",open:").append(Integer.toString(o)).append(",idle:").append(Integer.toString(i))
      .append(",max:").append(Integer.toString(m)).append(",new:").append(Integer.toString(g))
      .append(",sc:").append(Long.toString(s.getSqlCount())).append(",st:").append(Long.toString(s.getSqlTime()))
      .append(",sr:").append(Long.toString(s.getRowsFetched())).append(",sm:").append(Long.toString(s.getRowsModified()))
      .append("}}\n");
  }
 }

 @Override
 public String toString() {return getLogConnectionString(null);}

 /**
  * SQL counters of a database: by datasource (the table a statement reads, 0 for the others),
  * plus a summary of the current statistics slice.
  */
 public static class SqlStatistics {
  /**
   * Totals by datasource are never reset; only slice starts anew at each pollSlice.
   */
  private final Map<Double, DatasourceStatistics> byDatasource = new HashMap<Double, DatasourceStatistics>();
  private DatasourceStatistics slice = new DatasourceStatistics(0);

  /**
   * Creates counters on first use, so every datasource id seen gets its own entry.
   */
  private synchronized DatasourceStatistics ds(double dsId) {
   DatasourceStatistics s = byDatasource.get(dsId);
   if (s == null) byDatasource.put(dsId, s = new DatasourceStatistics(dsId));
   return s;
  }

  void sql(double dsId, long duration) {
   ds(dsId).sql(duration);
   synchronized (this) {slice.sql(duration);}
  }

  void rowsFetched(double dsId, long count) {
   ds(dsId).rowsFetched(count);
   synchronized (this) {slice.rowsFetched(count);}
  }

  void rowsModified(double dsId, long count) {
   ds(dsId).rowsModified(count);
   synchronized (this) {slice.rowsModified(count);}
  }

  synchronized DatasourceStatistics pollSlice() {
   DatasourceStatistics s = slice;
   slice = new DatasourceStatistics(0);
   return s;
  }

  /** Counters of one datasource (empty ones when it has run nothing). */
  public DatasourceStatistics getDSS(double dsId) {
   synchronized (this) {
    DatasourceStatistics s = byDatasource.get(dsId);
    if (s != null) return s;
   }
   // Empty counters are returned but not stored, so they never appear in getDSSSummary.
   return new DatasourceStatistics(dsId);
  }

  /** Counters of all datasources together. */
  public synchronized DatasourceStatistics getDSSSummary() {
   // A fresh sum on each call; changing it does not affect the stored counters.
   DatasourceStatistics result = new DatasourceStatistics(0);
   for (DatasourceStatistics s : byDatasource.values()) result.add(s);
   return result;
  }
 }
}
