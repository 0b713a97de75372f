package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.Geometry;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;

/** 
  Набор строк запроса: значения в типах платформы, учёт прочитанных строк и времени чтения.
 */
public class ResultSet implements MultitypeArrayGetter {
 protected final java.sql.ResultSet result;
 protected final AbstractStatement statement;
 /** Time spent in fetching rows, ms. */
 private long fetchTime;
 private int rows;
 private boolean closed;
 private int[] columnTypes;

 protected ResultSet(java.sql.ResultSet result, AbstractStatement statement, long startTime) {
  this.result = result;
  this.statement = statement;
  // startTime is when the statement gave the set; the reading is timed from the first next().
  statement.opened(this);
 }

 /**
  * Only the time spent inside the driver's next() is added to fetchTime, and rows counts only the
  * calls that returned a row.
  */
 public boolean next() throws SQLException {
  long t0 = System.currentTimeMillis();
  boolean r = result.next();
  fetchTime += System.currentTimeMillis()-t0;
  if (r) rows++;
  return r;
 }

 /**
  * A second close does nothing, so the statement hears of the rows and fetch time once, before the
  * JDBC set is closed.
  */
 public void close() throws SQLException {
  if (closed) return;
  closed = true;
  statement.fetched(this, rows, fetchTime);
  result.close();
 }

 public ResultSetMetaData getMetaData() throws SQLException {return result.getMetaData();}

 @Override
 public int getColumnCount() throws SQLException {return result.getMetaData().getColumnCount();}

 @Override
 public String getColumnLabel(int idx) throws SQLException {return result.getMetaData().getColumnLabel(idx);}

 public int findColumn(String label) throws SQLException {return result.findColumn(label);}

 /** Whether the result has a column of that label (case ignored). */
 public boolean isColumnExists(String label) throws SQLException {
  ResultSetMetaData md = result.getMetaData();
  for (int i = 1, n = md.getColumnCount(); i <= n; i++)
   if (label.equalsIgnoreCase(md.getColumnLabel(i))) return true;
  return false;
 }

 public SQLWarning getWarnings() throws SQLException {return result.getWarnings();}

 @Override
 public boolean wasNull() throws SQLException {return result.wasNull();}

 @Override
 public String getString(int idx) throws SQLException {return result.getString(idx);}

 @Override
 public int getInt(int idx) throws SQLException {return result.getInt(idx);}

 public long getLong(int idx) throws SQLException {return result.getLong(idx);}

 @Override
 public double getDouble(int idx) throws SQLException {return result.getDouble(idx);}

 @Override
 public boolean getBoolean(int idx) throws SQLException {return result.getBoolean(idx);}

 public Timestamp getTimestamp(int idx) throws SQLException {return result.getTimestamp(idx);}

 /**
  * NULL gives 0.0; a caller that must tell NULL from a zero date calls wasNull right after.
  */
 @Override
 public double getDateTime(int idx) throws SQLException {
  Timestamp t = result.getTimestamp(idx);
  return t == null ? 0.0 : DateTime.fromUnixTime(t.getTime());
 }

 /** Any value as a number: numbers, booleans (1/0), texts of numbers, dates; NULL gives 0. */
 public double getAsDouble(int idx) throws SQLException {
  Object o = result.getObject(idx);
  if (o == null) return 0.0;
  if (o instanceof Number) return ((Number)o).doubleValue();
  if (o instanceof Boolean) return ((Boolean)o) ? 1.0 : 0.0;
  if (o instanceof java.util.Date) return DateTime.fromUnixTime(((java.util.Date)o).getTime());
  if (o instanceof String) {
   try {return Double.parseDouble(((String)o).trim());}
   catch (NumberFormatException ex) {throw new SQLException("Значение '"+o+"' не является числом", ex);}
  }
  // Any other object type goes to the driver's own conversion, which may throw.
  return result.getDouble(idx);
 }

 /** Like getAsDouble, cut to an integer. */
 public int getAsInteger(int idx) throws SQLException {
  // A Number is cut by intValue, which wraps: Long 4294967297 gives 1. Other values go through the
  // double, whose cast clamps to the int range and turns NaN into 0.
  Object o = result.getObject(idx);
  if (o instanceof Number) return ((Number)o).intValue();
  return (int)getAsDouble(idx);
 }

 /**
  * Types are read from the metadata once per set. Slot 0 is unused, so the 1-based JDBC index maps
  * straight in: 3 columns give an array of 4.
  */
 private int columnType(int idx) throws SQLException {
  if (columnTypes == null) {
   ResultSetMetaData md = result.getMetaData();
   columnTypes = new int[md.getColumnCount()+1];
   for (int i = 1; i < columnTypes.length; i++) columnTypes[i] = md.getColumnType(i);
  }
  return columnTypes[idx];
 }

 /** The bytes of a blob; a text column gives its text in the ANSI code page. */
 @Override
 public byte[] getBlobBytes(int idx) throws SQLException {
  switch (columnType(idx)) {
   case Types.CHAR:
   case Types.VARCHAR:
   case Types.LONGVARCHAR:
   case Types.NCHAR:
   case Types.NVARCHAR:
   case Types.LONGNVARCHAR:
   case Types.CLOB:
   case Types.NCLOB:
    // Characters the ANSI code page cannot hold are replaced in the bytes.
    String s = result.getString(idx);
    return s == null ? null : s.getBytes(TaggedWriter.ANSI);
   default:
    return result.getBytes(idx);
  }
 }

 /** The blob as a stream; null for NULL. */
 public BlobStream getBlobStream(int idx) throws SQLException {
  // The whole value is read into memory before the stream is made.
  byte[] bb = getBlobBytes(idx);
  return bb == null ? null : new BlobStream.Bytes(bb);
 }

 /** A geometry given as WKB; servers with a geometry type of their own override this. */
 @Override
 public Geometry getGeometry(int idx) throws SQLException {
  byte[] bb = result.getBytes(idx);
  return bb == null ? null : new Wkb(bb);
 }

 /** A geometry kept as its WKB (the tagged layout 2). */
 static class Wkb extends Geometry {
  private static final int TAG_WKB = 2;
  private final byte[] data;

  Wkb(byte[] data) {
   super(2);
   this.data = data;
  }

  @Override
  protected void store(TaggedWriter out) throws IOException {
   // An empty WKB writes no tag at all.
   if (data.length != 0) out.putRaw(TAG_WKB, data);
  }

  @Override
  public byte[] toWKB() {return data;}
 }
}
