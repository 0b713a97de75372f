/*
 * Opens JDBC connections to MySQL for the shared DatabaseConnection base and creates MySQL Scheme
 * objects. The server string must have the form //host[:port]/db and is appended to "jdbc:mysql:"
 * with zero dates mapped to null. The driver class is loaded explicitly, and credentials and UTF-8
 * settings are passed as Properties. Autocommit is switched off, so changes persist only once
 * committed.
 */
package inform.agent.db.connect.mysql;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.mysql.schema.Scheme;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

/** 
  Подключение к БД MySQL.
  Параметр связи по сети записывается как путь в URL JDBC-драйвера.
 */
public class Connection extends DatabaseConnection {
 /**
  * Matches e.g. "//dbhost:3306/sales" or "//dbhost/sales": the host has no '/' or ':', a port is
  * digits only, and the database name is non-empty with no '/'.
  */
 private static final Pattern RG_SSRV = Pattern.compile("//[^/:]+(:\\d+)?/[^/]+");

 public Connection(DatabaseDescriptor descriptor) throws InformException, SQLException { super(descriptor); }

 @Override
 protected String connectionString() {
  return descriptor.getServer()+'@'+descriptor.getUserName();
 }

 @Override
 protected java.sql.Connection establishConnection() throws SQLException, InformException {
  String ss = descriptor.getServer();
  if ((ss==null) || ss.isEmpty()) throw new SQLException("Не задано имя БД MySQL "+descriptor.getLogConnectionString(null)); 
  if (!RG_SSRV.matcher(ss).matches())
   throw new SQLException("Неверный формат имени БД MySQL (ожидается: \"//<host>[:<port>]/<db>\")"); 
  String url = "jdbc:mysql:"+descriptor.getServer()+"?zeroDateTimeBehavior=convertToNull";
  java.sql.Connection result;
  // Loading the driver class by name lets it register with DriverManager; a missing class is
  // rethrown with the connection details attached.
  try {Class.forName("com.mysql.jdbc.Driver");}
  catch (ClassNotFoundException ex) {throw InformException.detail(ex, descriptor.getLogConnectionString(url));}
  Properties properties = new Properties();
  properties.setProperty("user", descriptor.getUserName());
  properties.setProperty("password", descriptor.getPassword());
  properties.setProperty("useUnicode", "true");
  properties.setProperty("characterEncoding", "UTF-8");
  result = DriverManager.getConnection(url, properties);
  result.setAutoCommit(false);
  return result;
 }

 @Override
 public DbScheme openScheme(String name) {
  return new Scheme(name, this, jdbcMetadata);
 }
}
