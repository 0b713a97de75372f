package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.db.GeneratedSql;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

/** 
  Оператор SQL с параметрами: типизированная установка параметров платформы (даты DateTime,
  BLOB, геометрия) с запоминанием их значений для журнала.
 */
public class PreparedStatement extends AbstractStatement {
 private final java.sql.PreparedStatement statement;
 /**
  * Index i of the statement is kept at slot i-1; both arrays start at 8 and always keep the same
  * length.
  */
 private Object[] paramValues = new Object[8];
 private SqlDataType[] paramTypes = new SqlDataType[8];
 private int paramCount;
 private GeneratedSql sqlInfo;

 protected PreparedStatement(String comment, String sql, java.sql.PreparedStatement statement, DatabaseConnection connection) {
  super(comment, sql, connection);
  this.statement = statement;
 }

 /** The JDBC statement. */
 public java.sql.PreparedStatement statement() {return statement;}

 @Override
 protected java.sql.Statement jdbc() {return statement;}

 /** The generated SQL the statement runs: its parameters are written to the log. */
 public void setSqlInfo(GeneratedSql sql) {sqlInfo = sql;}

 /** Remembers the value of a parameter for the log. */
 protected void setParam(int parameterIndex, Object value, SqlDataType type) {
  // Growth doubles, or jumps straight to the index: 8 slots and index 9 gives 16, 8 slots and
  // index 20 gives 20.
  if (parameterIndex > paramValues.length) {
   int n = Math.max(parameterIndex, paramValues.length*2);
   paramValues = Arrays.copyOf(paramValues, n);
   paramTypes = Arrays.copyOf(paramTypes, n);
  }
  paramValues[parameterIndex-1] = value;
  paramTypes[parameterIndex-1] = type;
  // The highest index set. Unset indexes below it log as ?N@null.
  if (parameterIndex > paramCount) paramCount = parameterIndex;
 }

 /** Number of parameters set so far (the highest index set). */
 public int getParamValuesCount() {return paramCount;}

 public void setNull(int parameterIndex, SqlDataType type) throws SQLException {
  connection.custom_PreparedStatement_setNull(statement, parameterIndex, type);
  // A NULL is logged with the type it was bound as.
  setParam(parameterIndex, null, type);
 }

 public void setString(int parameterIndex, String x) throws SQLException {
  statement.setString(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.STRING);
 }

 public void setNString(int parameterIndex, String x) throws SQLException {
  statement.setNString(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.UNICODE);
 }

 public void setInt(int parameterIndex, int x) throws SQLException {
  statement.setInt(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.INTEGER);
 }

 public void setDouble(int parameterIndex, double x) throws SQLException {
  statement.setDouble(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.DOUBLE);
 }

 public void setBoolean(int parameterIndex, boolean x) throws SQLException {
  statement.setBoolean(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.BOOLEAN);
 }

 /** A date of the platform (days since 30.12.1899, local time). */
 public void setDateTime(int parameterIndex, double x) throws SQLException {
  statement.setTimestamp(parameterIndex, DateTime.toSqlTime(x));
  setParam(parameterIndex, x, SqlDataType.DATE_TIME);
 }

 public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
  statement.setTimestamp(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.TIMESTAMP);
 }

 public void setBlob(int parameterIndex, byte[] x) throws SQLException {
  statement.setBytes(parameterIndex, x);
  setParam(parameterIndex, x, SqlDataType.BLOB);
 }

 /** The first length bytes of x. */
 public void setBlob(int parameterIndex, byte[] x, int length) throws SQLException {
  statement.setBinaryStream(parameterIndex, new ByteArrayInputStream(x, 0, length), length);
  setParam(parameterIndex, x, SqlDataType.BLOB);
 }

 /** A geometry as its WKB; servers with a geometry type of their own override this. */
 public void setGeometry(int parameterIndex, Geometry x) throws SQLException {
  statement.setBytes(parameterIndex, x.toWKB());
  setParam(parameterIndex, x, SqlDataType.GEOMETRY);
 }

 public ResultSet executeQuery(SSContext ctx) throws SQLException {
  long t0 = starting(sql);
  java.sql.ResultSet rs = statement.executeQuery();
  executed(t0, logText(), 0);
  // The result set is stamped with the time execution ended.
  return newResultSet(rs, System.currentTimeMillis());
 }

 public int executeUpdate(SSContext ctx) throws SQLException {
  long t0 = starting(sql);
  int result = statement.executeUpdate();
  executed(t0, logText(), result);
  return result;
 }

 /** Runs the statement; gives the update count, or -1 when there is a result set (getResultSet()). */
 public int execute(SSContext ctx) throws SQLException {
  long t0 = starting(sql);
  // -1 stands for a result set, never for a row count.
  int result = statement.execute() ? -1 : statement.getUpdateCount();
  executed(t0, logText(), result);
  return result;
 }

 public void addBatch() throws SQLException {
  statement.addBatch();
 }

 public int[] executeBatch(SSContext ctx) throws SQLException {
  long t0 = starting(sql);
  int[] result = statement.executeBatch();
  int rows = 0;
  // Only positive counts are summed; driver codes such as SUCCESS_NO_INFO (-2) and EXECUTE_FAILED
  // (-3) add nothing. The log gets the bare SQL, since only the last row's values are remembered.
  for (int r : result) if (r > 0) rows += r;
  executed(t0, sql, rows);
  return result;
 }

 /** The SQL with its parameters, for the log. */
 private String logText() {
  StringBuilder sb = new StringBuilder(sql == null ? "" : sql);
  // Parameters set on the statement take precedence over sqlInfo. Example: select ... where a=?
  // and b=? logs as select ... where a=? and b=?{S1@'x',I2@5}.
  if (paramCount > 0) {
   char sep = '{';
   for (int i = 0; i < paramCount; i++) {
    sb.append(sep);
    appendLogParameter(sb, paramTypes[i], i+1, paramValues[i]);
    sep = ',';
   }
   sb.append('}');
  }
  else if (sqlInfo != null) {
   sb.append('\n');
   sqlInfo.logParameters(1, sb);
  }
  return sb.toString();
 }

 /** One letter for a parameter type in the log. */
 public static char sqlDataType2char(SqlDataType type) {
  // A null or unlisted type logs as '?'.
  if (type == null) return '?';
  switch (type) {
   case STRING: return 'S';
   case UNICODE: return 'U';
   case INTEGER: return 'I';
   case DOUBLE: return 'D';
   case DATE_TIME: return 'T';
   case TIMESTAMP: return 'P';
   case BOOLEAN: return 'B';
   case BLOB: return 'L';
   case GEOMETRY: return 'G';
   default: return '?';
  }
 }

 /** Appends a parameter as the log shows it: type letter, number, '@', value. */
 public static void appendLogParameter(StringBuilder sb, SqlDataType type, int index, Object value) {
  // Examples: INTEGER 5 at index 2 gives I2@5. A 10-byte BLOB at index 3 gives L3@[10 bytes]. A
  // DATE_TIME double is shown as a date, not a number.
  sb.append(sqlDataType2char(type)).append(index).append('@');
  if (value == null) sb.append("null");
  else if (value instanceof String) sb.append('\'').append((String)value).append('\'');
  else if (value instanceof byte[]) sb.append('[').append(((byte[])value).length).append(" bytes]");
  else if (value instanceof Double && type == SqlDataType.DATE_TIME) sb.append(DateTime.toLogString((Double)value));
  else if (value instanceof Double) sb.append(NumberConverter.doubleToString((Double)value));
  else sb.append(value);
 }
}
