package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.agent.db.types.Geometry;

import java.sql.SQLException;
import java.sql.Timestamp;

/** 
  Вызов хранимой процедуры или функции: параметры платформы и чтение выходных значений.
 */
public class CallableStatement extends PreparedStatement {
 private final java.sql.CallableStatement statement;

 protected CallableStatement(String comment, String sql, java.sql.CallableStatement statement, DatabaseConnection connection) {
  // The same callable is also kept under its own type, so the getters need no cast.
  super(comment, sql, statement, connection);
  this.statement = statement;
 }

 @Override
 public java.sql.CallableStatement statement() {return statement;}

 /** sqlType is a java.sql.Types code. */
 public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
  statement.registerOutParameter(parameterIndex, sqlType);
 }

 public boolean wasNull() throws SQLException {return statement.wasNull();}

 public String getString(int idx) throws SQLException {return statement.getString(idx);}

 public int getInt(int idx) throws SQLException {return statement.getInt(idx);}

 public double getDouble(int idx) throws SQLException {return statement.getDouble(idx);}

 public boolean getBoolean(int idx) throws SQLException {return statement.getBoolean(idx);}

 public Timestamp getTimestamp(int idx) throws SQLException {return statement.getTimestamp(idx);}

 /** A date of the platform; 0.0 for NULL. */
 public double getDateTime(int idx) throws SQLException {
  Timestamp t = statement.getTimestamp(idx);
  // NULL and the zero date both give 0.0; wasNull() right after this call tells them apart.
  // Timestamp.getTime() is in ms since 1970 UTC.
  return t == null ? 0.0 : DateTime.fromUnixTime(t.getTime());
 }

 public byte[] getBlobBytes(int idx) throws SQLException {return statement.getBytes(idx);}

 public BlobStream getBlobStream(int idx) throws SQLException {
  byte[] bb = getBlobBytes(idx);
  // NULL gives null, not an empty stream.
  return bb == null ? null : new BlobStream.Bytes(bb);
 }

 /** A geometry given as WKB; servers with a geometry type of their own override this. */
 public Geometry getGeometry(int idx) throws SQLException {
  // The bytes are read as WKB whatever the column type; NULL gives null.
  byte[] bb = statement.getBytes(idx);
  return bb == null ? null : new ResultSet.Wkb(bb);
 }
}
