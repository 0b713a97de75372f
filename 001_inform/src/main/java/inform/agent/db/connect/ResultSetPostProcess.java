package inform.agent.db.connect;

import inform.agent.db.types.Geometry;

import java.sql.SQLException;

/** 
  Постобработка строк запроса: значения текущей строки берутся из набора строк, а наследник
  может их подменить или отбросить строку.
 */
public abstract class ResultSetPostProcess implements MultitypeArrayGetter {
 /**
  * This is set through setResultSet before next() or any getter. An unoverridden getter reads the
  * current row of this set.
  */
 protected ResultSet resultSet;
 /** Whether the rows carry the primary key of the table. */
 protected boolean hasPrimaryKey;

 public void setResultSet(ResultSet resultSet, boolean hasPrimaryKey) {
  this.resultSet = resultSet;
  this.hasPrimaryKey = hasPrimaryKey;
 }

 /** Processes the current row of the result set; false when the row is to be skipped. */
 public abstract boolean next() throws SQLException;

 @Override public int getColumnCount() throws SQLException {return resultSet.getColumnCount();}
 @Override public String getColumnLabel(int idx) throws SQLException {return resultSet.getColumnLabel(idx);}
 /**
  * This answers for the last read on resultSet, so it holds only right after a getter that is not
  * overridden.
  */
 @Override public boolean wasNull() throws SQLException {return resultSet.wasNull();}
 @Override public String getString(int idx) throws SQLException {return resultSet.getString(idx);}
 @Override public int getInt(int idx) throws SQLException {return resultSet.getInt(idx);}
 @Override public double getDouble(int idx) throws SQLException {return resultSet.getDouble(idx);}
 @Override public boolean getBoolean(int idx) throws SQLException {return resultSet.getBoolean(idx);}
 @Override public double getDateTime(int idx) throws SQLException {return resultSet.getDateTime(idx);}
 @Override public byte[] getBlobBytes(int idx) throws SQLException {return resultSet.getBlobBytes(idx);}
 @Override public Geometry getGeometry(int idx) throws SQLException {return resultSet.getGeometry(idx);}
}
