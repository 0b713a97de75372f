/*
 * Oracle-specific callable statement that keeps the OracleCallableStatement beside the generic
 * one, so that dates, geometries and blobs go through Oracle types. Dates are converted by hand
 * between the program's double DateTime value and Oracle's 7-byte DATE layout. Geometries are
 * bound as MDSYS.SDO_GEOMETRY structs. The Oracle setters here also record their value through
 * setParam, and result sets are wrapped in the Oracle ResultSet class.
 */
package inform.agent.db.connect.oracle;

import inform.adt.DateTime;
import inform.adt.Memory;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.SqlDataType;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;
import oracle.sql.DATE;

/** 
  Специфика CallableStatement для Oracle
 */
class CallableStatement extends inform.agent.db.connect.CallableStatement {
 /**
  * The same object given to the base class, kept with its Oracle type so Oracle-only getters and
  * setters can be called.
  */
 private final OracleCallableStatement statement;

 CallableStatement(String comment, String sql, OracleCallableStatement cs, Connection connection) {
  super(comment, sql, cs, connection);
  this.statement = cs;
 }

 @Override
 protected ResultSet newResultSet(java.sql.ResultSet rs, long t0) {
  return new ResultSet((OracleResultSet)rs, this, t0);
 }

 @Override
 public byte[] getBlobBytes(int idx) throws SQLException {
  Blob blob = statement.getBlob(idx);
  // The whole blob is read from offset 1, since JDBC blob positions start at 1; a null column
  // gives null, and blobs that are not oracle.sql.BLOB are freed afterwards.
  try {return blob == null ? null : blob.getBytes(1, (int)blob.length());}
  finally {if ((blob != null) && !(blob instanceof BLOB)) blob.free();}
 }

 @Override
 public BlobStream getBlobStream(int idx) throws SQLException {
  Blob blob = statement.getBlob(idx);
  return blob == null ? null : new BlobStream(blob);
 }

 @Override
 public double getDateTime(int idx) throws SQLException {
  DATE date = statement.getDATE(idx);
  // A null DATE is returned as 0.0.
  if (date == null) return 0.0;
  // The year is century byte and year byte, each minus 100, e.g. 120 and 105 give 2005; &0xFF
  // keeps the year byte non-negative because Java bytes are signed, and hour, minute and second
  // are stored plus one.
  byte[] bb = date.shareBytes();
  return DateTime.createDateTime(
                (bb[0]-100)*100+((bb[1]&0xFF)-100), // год
                bb[2], bb[3], bb[4]-1, bb[5]-1, bb[6]-1, 0
         );
 }

 @Override
 public Geometry getGeometry(int idx) throws SQLException {
  byte[] bb = statement.getBytes(idx);
  return bb == null ? null : new Geometry.New(bb);
 }

 @Override
 public void setNull(int parameterIndex, SqlDataType sst) throws SQLException {
  if (sst == SqlDataType.GEOMETRY) {
   // Oracle needs the struct type name to bind a null geometry.
   statement.setNull(parameterIndex, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
   setParam(parameterIndex, null, SqlDataType.GEOMETRY);
  }
  else super.setNull(parameterIndex, sst);
 }

 @Override
 public void setGeometry(int parameterIndex, inform.agent.db.types.Geometry x) throws SQLException {
  Geometry g;
  // A geometry not already of the Oracle Geometry class is rebuilt from its WKB as Geometry.Old,
  // and read failures become SQLException.
  if (x instanceof Geometry) g = (Geometry)x;
  else try {g = new Geometry.Old(x.toWKB());}
  catch(IOException|TaggedReaderException ex) {throw new SQLException(ex);}
  g.apply((Connection)connection, statement, parameterIndex);
  setParam(parameterIndex, x, SqlDataType.GEOMETRY);
 }

 @Override
 public void setBlob(int i, byte[] b, int len) throws SQLException {
  // Memory.trim cuts the array to len bytes before the byte[] overload binds it.
  setBlob(i, Memory.trim(b, len));
 }

 @Override
 public final void setDateTime(int parameterIndex, double x) throws SQLException {
  Calendar cal = DateTime.toCalendar(x);
  // The year splits into century and year-in-century, each offset by 100, so 2005 gives 120 and
  // 105; the month adds 1 because Calendar months start at 0, and milliseconds are not stored.
  int ic = cal.get(Calendar.YEAR)/100;
  byte[] bb = new byte[] {
   (byte)(ic+100),
   (byte)(cal.get(Calendar.YEAR)-ic*100+100),
   (byte)(cal.get(Calendar.MONTH)+1),
   (byte)cal.get(Calendar.DATE),
   (byte)(cal.get(Calendar.HOUR_OF_DAY)+1),
   (byte)(cal.get(Calendar.MINUTE)+1),
   (byte)(cal.get(Calendar.SECOND)+1)
  };
  DATE date = new DATE(bb);
  statement.setDATE(parameterIndex, date);
  setParam(parameterIndex, date, SqlDataType.DATE_TIME);
 }

 @Override
 public final void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
  // DATE keeps time only to the second, while the recorded parameter is the original Timestamp.
  statement.setDATE(parameterIndex, new DATE(x));
  setParam(parameterIndex, x, SqlDataType.TIMESTAMP);
 }
}
