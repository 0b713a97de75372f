package inform.agent.db.connect;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.BatchInsertEngine;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** 
  Подключение к базе данных: JDBC-соединение из пула описания БД с учётом SQL и особенностями
  конкретной СУБД в наследниках.
 */
public abstract class DatabaseConnection implements LogContext {
 /**
  * Ids start at 1 and are unique within the process.
  */
 private static final AtomicInteger ID_GENERATOR = new AtomicInteger();

 protected final DatabaseDescriptor descriptor;
 /** Number of the connection within the process, for logs and the application name. */
 protected final int id;
 protected java.sql.Connection connection;
 protected DatabaseMetaData jdbcMetadata;
 /**
  * Set where every transaction, reading ones too, has to be ended by commit or rollback (the
  * server keeps a read transaction open otherwise).
  */
 protected boolean anycaseFixationNeed;
 /** Set once the constraints of the current transaction are deferred; commit and rollback clear it. */
 protected boolean deferredCheckConstraints;

 /** When the connection went back to the pool, ms. */
 long lastUse;

 private String name;
 private SSContext ssContext;
 private LogContext owner;
 /**
  * A new connection counts as closed until attach(), so lease() gives -1 until then.
  */
 private boolean closed = true;
 /** Counts the times the pool gave the connection out. */
 private int leases;
 private boolean readonly;
 /** Session state changed by arbitrary SQL: the connection is not given to anybody else. */
 private boolean dirty;
 /** Work that is to stay uncommitted for a while: unless committed, the connection is not reused. */
 private boolean pendingDirty;
 private boolean autoCommit;
 private TableDataAudit tableDataAudit;
 private final ArrayList<AbstractStatement> statements = new ArrayList<AbstractStatement>();

 protected DatabaseConnection(DatabaseDescriptor descriptor) throws InformException, SQLException {
  this.descriptor = descriptor;
  this.id = ID_GENERATOR.incrementAndGet();
 }

 /** Text of the connection for logs (no password). */
 protected abstract String connectionString();

 /** Opens the JDBC connection. */
 protected abstract java.sql.Connection establishConnection() throws SQLException, InformException;

 /** The scheme of that name of this database. */
 public abstract DbScheme openScheme(String name);

 /** The scheme of the description of the database. */
 public DbScheme openScheme() {
  return openScheme(descriptor.getScheme());
 }

 /** Opens the JDBC connection; every transaction is then ended explicitly. */
 void open() throws SQLException {
  connection = establishConnection();
  // Auto-commit is off, so every transaction ends by commit or rollback, and close() rolls back
  // what is left.
  if (connection.getAutoCommit()) connection.setAutoCommit(false);
  jdbcMetadata = connection.getMetaData();
  Core.logger.info("DB CONNECT #{} {}", id, connectionString());
 }

 /** Gives the pooled connection to a new user. */
 void attach(String name, SSContext ssContext) {
  this.name = name;
  this.ssContext = ssContext;
  // The log context of the thread that attaches. Statistics and the SSContext are reached through
  // it.
  this.owner = LogContext.CURRENT.get();
  closed = false;
  // Every attach gives a new number, so a holder of an earlier lease sees that it has lost the
  // connection.
  leases++;
  // Per-lease state is reset. dirty is not, so a connection once made dirty is never given out
  // again.
  readonly = false;
  pendingDirty = false;
  deferredCheckConstraints = false;
  tableDataAudit = null;
 }

 void physicalClose() {
  try {
   if (connection != null) connection.close();
   Core.logger.info("DB DISCONNECT #{} {}", id, connectionString());
  }
  catch (Throwable ex) {Core.logger.error(null, ex);}
 }

 private void checkOpen() throws SQLException {
  if (closed) throw new SQLException("Подключение к БД закрыто ("+descriptor.getLogConnectionString(null)+')');
 }

 public DatabaseDescriptor getDescriptor() {return descriptor;}

 /**
  * The number of the current lease, -1 while the connection is back in the pool: a holder that
  * finds another number than it got has had the connection closed, and it may be another's now.
  */
 int lease() {return closed ? -1 : leases;}

 /**
  * Gives the connection back: open statements are closed, unfinished work is rolled back, and
  * the connection returns to the pool unless its session state is not to be trusted.
  */
 public void close() throws SQLException {
  if (closed) return;
  closed = true;
  // Goes over a copy: closing a statement can take it out of the list through unregister().
  for (AbstractStatement s : new ArrayList<AbstractStatement>(statements)) {
   try {s.close();}
   catch (Throwable ex) {Core.logger.error(null, ex);}
  }
  statements.clear();
  boolean reusable = !dirty && !pendingDirty;
  try {
   // An auto-commit connection has nothing to roll back. It is put back into manual commit for its
   // next user.
   if (autoCommit) {
    connection.setAutoCommit(false);
    autoCommit = false;
   }
   else connection.rollback();
  }
  catch (SQLException ex) {
   // A connection that cannot end its transaction is broken.
   Core.logger.error(null, ex);
   // Dropped rather than given to someone in an unknown transaction state.
   reusable = false;
  }
  tableDataAudit = null;
  owner = null;
  // Called in every case; reusable tells whether the connection may be given out again.
  descriptor.release(this, reusable);
 }

 public void commit() throws SQLException {
  checkOpen();
  // Flushed before the commit, while the transaction is still open.
  if (tableDataAudit != null) tableDataAudit.flush();
  // A read-only connection has nothing to keep unless the server keeps its reads in a transaction.
  if (!autoCommit && (!readonly || anycaseFixationNeed)) connection.commit();
  // Cleared even when no round trip was made, since the transaction counts as ended.
  deferredCheckConstraints = false;
  pendingDirty = false;
 }

 public void rollback() throws SQLException {
  checkOpen();
  // Under auto-commit there is nothing to roll back.
  if (!autoCommit) connection.rollback();
  deferredCheckConstraints = false;
  pendingDirty = false;
 }

 /** Commit that also ends the row locks taken by SELECT ... FOR UPDATE. */
 public void commitForReleaseSelectLocks() throws SQLException {
  commit();
 }

 /**
  * Makes the transaction usable again after a failed statement. Here a failed statement leaves
  * the transaction as it was, so nothing is to be done; servers that abort the whole transaction
  * override this.
  */
 public void restoreTransactionAfterException(boolean commit) throws SQLException {
  checkOpen();
 }

 /** From now on every statement is committed at once (until the connection is closed). */
 public void setAutoCommit() throws SQLException {
  checkOpen();
  if (!autoCommit) {
   connection.setAutoCommit(true);
   autoCommit = true;
  }
 }

 /** Only reads will be done: commit needs no round trip where the server allows it. */
 public void markAsReadonly() {
  readonly = true;
 }

 /** Arbitrary SQL of the SQL console ran here: the connection will not be reused. */
 public void setDirtySqlConsole() {
  // Never cleared by attach(), so close() always drops the connection from the pool.
  dirty = true;
 }

 /** Work is to stay uncommitted between calls; closed before a commit, the connection is dropped. */
 public void setPendingDirty() {
  pendingDirty = true;
 }

 /** The data audit switched on for this connection, or null. */
 public TableDataAudit getTableDataAudit() {
  return tableDataAudit;
 }

 void setTableDataAudit(TableDataAudit audit) {
  tableDataAudit = audit;
 }

 public SQLWarning getWarnings() throws SQLException {
  checkOpen();
  return connection.getWarnings();
 }

 public Statement createStatement() throws SQLException {
  checkOpen();
  return register(new Statement(name, connection.createStatement(), this));
 }

 public PreparedStatement prepareStatement(String sql) throws SQLException {
  return prepareStatement(name, sql);
 }

 public PreparedStatement prepareStatement(String comment, String sql) throws SQLException {
  checkOpen();
  return register(newPreparedStatement(comment, sql));
 }

 public CallableStatement prepareCall(String sql) throws SQLException {
  checkOpen();
  return register(newCallableStatement(name, sql));
 }

 protected PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException {
  return new PreparedStatement(comment, sql, connection.prepareStatement(sql), this);
 }

 protected CallableStatement newCallableStatement(String comment, String sql) throws SQLException {
  return new CallableStatement(comment, sql, connection.prepareCall(sql), this);
 }

 private <T extends AbstractStatement> T register(T statement) {
  statements.add(statement);
  return statement;
 }

 void unregister(AbstractStatement statement) {
  statements.remove(statement);
 }

 /** Plan of the query; with trace the query runs to give the real figures. */
 public Plan createExplainPlan(boolean trace, String sql) throws SQLException, InformException {
  checkOpen();
  return newExplainPlan(trace, sql);
 }

 /** The plan by the common EXPLAIN statement; the servers that have another way override this. */
 protected Plan newExplainPlan(boolean trace, String sql) throws SQLException, InformException {
  // A plain EXPLAIN ignores trace. The statement is registered with this connection, so close()
  // closes it too.
  return new Plan(prepareStatement("explain "+sql)) {
   @Override
   public ResultSet explain(SSContext ctx) throws SQLException {return statement.executeQuery(ctx);}
  };
 }

 /** Analysis of the query: its plan with the figures of a real run. */
 public Advisor createAdvisor(String sql) throws SQLException, InformException {
  return new Advisor(createExplainPlan(true, sql));
 }

 /** The rows of a plan as text lines, the columns separated by tabs; the result set is closed. */
 public byte[] getPlanContent(ResultSet rs) throws SQLException {
  StringBuilder text = new StringBuilder();
  try {
   int count = rs.getColumnCount();
   while (rs.next()) {
    for (int i = 1; i <= count; i++) {
     // Tab-separated and NULL as an empty field: a row (a, NULL, c) gives "a\t\tc\r\n".
     if (i > 1) text.append('\t');
     String v = rs.getString(i);
     if (v != null) text.append(v);
    }
    text.append("\r\n");
   }
  }
  finally {rs.close();}
  // Encoded in the ANSI charset of TaggedWriter.
  return text.toString().getBytes(TaggedWriter.ANSI);
 }

 /** Whether the error is a violation of a unique index or constraint. */
 public boolean isUniqueIndexConstraintException(SQLException ex) {
  // SQLSTATE 23505 is the standard code of a unique violation.
  if ("23505".equals(ex.getSQLState())) return true;
  // MySQL: ER_DUP_ENTRY.
  return descriptor.getDatabaseType() == DatabaseType.MYSQL && ex.getErrorCode() == 1062;
 }

 /** Binds a NULL of the given type; servers that need other JDBC types override this. */
 protected void custom_PreparedStatement_setNull(java.sql.PreparedStatement statement, int parameterIndex, SqlDataType type) throws SQLException {
  statement.setNull(parameterIndex, AbstractStatement.jdbcType(type));
 }

 /** Defers the checks of constraints to the commit of the current transaction. */
 public void setAllConstraintsDeferred(SSContext ssContext) throws SQLException {
  checkOpen();
  deferredCheckConstraints = true;
 }

 /** Engine of bulk inserts: row by row here; servers with a bulk copy protocol override this. */
 public BatchInsertEngine createBatchInsertEngine(AbstractConnectionManager connectionManager) throws SQLException {
  checkOpen();
  return new BatchInsertEngine(connectionManager, this);
 }

 /** Counts a statement that ran duration ms against the datasource dsId (0 for none). */
 void sqlExecuted(double dsId, long duration, String sql, int rowsModified) {
  descriptor.statistics.sql(dsId, duration);
  Core.stat.addSql(duration);
  // Counts of 0 or less, such as -1 from statements that report none, are not added.
  if (rowsModified > 0) {
   descriptor.statistics.rowsModified(dsId, rowsModified);
   Core.stat.addRowsModified(rowsModified);
  }
  RequestStatistics.Value v = rqstat();
  if (v != null) v.sql(duration);
  // One line per statement: info while tracing, otherwise warn above the threshold in ms,
  // otherwise debug.
  if (Ini.TraceSql) Core.logger.info("SQL #{} {}ms: {}", id, duration, sql);
  else if (Ini.WarnLongTimeSql > 0 && duration > Ini.WarnLongTimeSql)
   Core.logger.warn("long time({}) sql #{}: {}", duration, id, sql);
  // a debug line: written in verbose mode, collected by the SQL trace (TraceSql)
  else Core.logger.debug("SQL #{} {}ms: {}", id, duration, sql);
 }

 /** Counts rows read from a result set of the datasource dsId, and the time of the reading. */
 void rowsFetched(double dsId, int rows, long duration) {
  descriptor.statistics.rowsFetched(dsId, rows);
  if (rows > 0) Core.stat.addRowsFetched(rows);
  RequestStatistics.Value v = rqstat();
  if (v != null) {
   v.sqlRowsFetched(rows);
   v.sqlFetchsDuration(duration);
  }
 }

 // LogContext: the connection stands for the work it was opened for

 @Override
 public void contextMessage(LogContext.Builder out) {
  out.append("db", descriptor.getNodeId());
  out.append("cn", id);
 }

 @Override
 public RequestStatistics.Value rqstat() {
  // owner is read once, so a close() in between cannot turn it null between the check and the
  // call.
  LogContext o = owner;
  return o == null ? null : o.rqstat();
 }

 @Override
 public SSContext getSSContext() {
  // The SSContext given at attach() comes before the owner's.
  if (ssContext != null) return ssContext;
  LogContext o = owner;
  return o == null ? null : o.getSSContext();
 }

 @Override
 public String toString() {
  return "#"+id+' '+connectionString()+(name == null ? "" : " "+name);
 }
}
