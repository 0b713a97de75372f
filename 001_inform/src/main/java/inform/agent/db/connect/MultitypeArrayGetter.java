package inform.agent.db.connect;

import inform.agent.db.types.Geometry;

import java.sql.SQLException;

/** 
  Источник значений текущей строки по номерам столбцов (с 1) разных типов: набор строк запроса
  или его постобработка.
 */
public interface MultitypeArrayGetter {
 /**
  * Columns are numbered from 1, as in JDBC.
  */
 int getColumnCount() throws SQLException;
 String getColumnLabel(int idx) throws SQLException;
 /** Whether the last value read was NULL. */
 boolean wasNull() throws SQLException;
 String getString(int idx) throws SQLException;
 /**
  * Primitive getters cannot carry NULL; call wasNull() right after to tell NULL from zero or
  * false.
  */
 int getInt(int idx) throws SQLException;
 double getDouble(int idx) throws SQLException;
 boolean getBoolean(int idx) throws SQLException;
 /** A date of the platform (days since 30.12.1899, local time); 0.0 for NULL. */
 double getDateTime(int idx) throws SQLException;
 byte[] getBlobBytes(int idx) throws SQLException;
 Geometry getGeometry(int idx) throws SQLException;
}
