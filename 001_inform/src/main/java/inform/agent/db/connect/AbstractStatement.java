package inform.agent.db.connect;

import inform.agent.db.TableDescriptor;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;

/** 
  Общее для операторов SQL: учёт времени и строк, закрытие вместе с подключением.
 */
public abstract class AbstractStatement {
 /** Query timeout of setQueryTimeout(), seconds. */
 static final int QUERY_TIMEOUT = 300;

 protected final DatabaseConnection connection;
 /** Who runs the statement, for logs. */
 protected final String comment;
 protected String sql;
 private TableDescriptor tableDesc;
 private boolean logDangerSQL;
 private boolean closed;
 /** The result set last opened, closed with the statement. */
 private ResultSet current;

 protected AbstractStatement(String comment, String sql, DatabaseConnection connection) {
  this.comment = comment;
  this.sql = sql;
  this.connection = connection;
 }

 /** The JDBC statement. */
 protected abstract java.sql.Statement jdbc();

 public DatabaseConnection connection() {return connection;}

 /** The table the statement reads: its statistics are kept by that datasource. */
 public void setTableDesc(TableDescriptor td) {tableDesc = td;}

 /**
  * This is 0 when no table was set, so the time and rows then count for no datasource.
  */
 double datasourceId() {return tableDesc == null ? 0 : tableDesc.getNodeId();}

 /** The SQL is arbitrary text of a user: it is written to the log when run. */
 public void setLogDangerSQL() {logDangerSQL = true;}

 /** Limits the run of the statement by the common query timeout. */
 public void setQueryTimeout() throws SQLException {
  jdbc().setQueryTimeout(QUERY_TIMEOUT);
 }

 public SQLWarning getWarnings() throws SQLException {
  return jdbc().getWarnings();
 }

 /** The result set of the last execute(), or null when it gave an update count. */
 public ResultSet getResultSet() throws SQLException {
  java.sql.ResultSet rs = jdbc().getResultSet();
  // The fetch time of this result set counts from this call.
  return rs == null ? null : newResultSet(rs, System.currentTimeMillis());
 }

 protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
  return new ResultSet(rs, this, startTime);
 }

 public void close() throws SQLException {
  // A second close does nothing. The statement leaves the connection's registry first, and the
  // JDBC statement is closed even when closing the result set fails.
  if (closed) return;
  closed = true;
  connection.unregister(this);
  try {if (current != null) current.close();}
  finally {jdbc().close();}
 }

 /** Called before a run. */
 protected long starting(String text) {
  if (logDangerSQL) inform.agent.Core.logger.info("SQL #{} ({}): {}", connection.id, comment, text);
  return System.currentTimeMillis();
 }

 /** Called after a run that started at t0. */
 protected void executed(long t0, String text, int rowsModified) {
  connection.sqlExecuted(datasourceId(), System.currentTimeMillis()-t0, text, rowsModified);
 }

 void opened(ResultSet rs) {current = rs;}

 /** Called by a result set of this statement when it is closed. */
 void fetched(ResultSet rs, int rows, long duration) {
  // Only the current result set is forgotten, so closing an older one keeps the newer.
  if (current == rs) current = null;
  connection.rowsFetched(datasourceId(), rows, duration);
 }

 /** JDBC type of a NULL of the platform type. */
 static int jdbcType(SqlDataType type) {
  // A null type and types without a mapping give Types.NULL; DATE_TIME and TIMESTAMP share
  // TIMESTAMP.
  if (type == null) return Types.NULL;
  switch (type) {
   case STRING: return Types.VARCHAR;
   case UNICODE: return Types.NVARCHAR;
   case INTEGER: return Types.INTEGER;
   case DOUBLE: return Types.DOUBLE;
   case DATE_TIME:
   case TIMESTAMP: return Types.TIMESTAMP;
   case BOOLEAN: return Types.BOOLEAN;
   case BLOB: return Types.BLOB;
   case GEOMETRY: return Types.OTHER;
   default: return Types.NULL;
  }
 }

 @Override
 public String toString() {
  return (comment == null ? "" : comment+": ")+sql;
 }
}
