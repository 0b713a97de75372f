package inform.agent.db.connect;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;

/** 
  Вид СУБД: номер вида (как в Ini.MetabaseDBKind), классы подключения и возможности.
 */
public enum DatabaseType {
 /**
  * The kind numbers are stored in the ini file and in node content; renumbering breaks
  * descriptions already saved.
  */
 ORACLE(1, "Oracle", new DatabaseCaps.Oracle()) {
  @Override DatabaseConnection newConnection(DatabaseDescriptor dd) throws InformException, SQLException {
   return new inform.agent.db.connect.oracle.Connection(dd);
  }
  // The only kind where an empty scheme falls back to the login.
  @Override public boolean useUserScheme() {return true;}
 },
 MSSQL(2, "MS SQL Server", new DatabaseCaps.MsSql()) {
  @Override DatabaseConnection newConnection(DatabaseDescriptor dd) throws InformException, SQLException {
   return new MsSqlConnection(dd);
  }
 },
 POSTGRESQL(3, "PostgreSQL", new DatabaseCaps.PostgreSql()) {
  @Override DatabaseConnection newConnection(DatabaseDescriptor dd) throws InformException, SQLException {
   return new inform.agent.db.connect.postgresql.Connection(dd);
  }
 },
 MYSQL(4, "MySQL", new DatabaseCaps.MySql()) {
  @Override DatabaseConnection newConnection(DatabaseDescriptor dd) throws InformException, SQLException {
   return new inform.agent.db.connect.mysql.Connection(dd);
  }
 },
 H2(5, "H2", new DatabaseCaps.H2()) {
  @Override DatabaseConnection newConnection(DatabaseDescriptor dd) throws InformException, SQLException {
   return new inform.agent.db.connect.h2.Connection(dd);
  }
 };

 /**
  * One argument of a stored procedure or function call; callers extend it with their own data.
  * An inlined argument is written into the call text and takes no bind position.
  */
 public static class FunctionArgument {
  public Object value;
  public SqlDataType sqlType;
  public boolean inlined;
 }

 /** Number of the kind as the ini file and the database node content carry it. */
 public final int kind;
 public final String caption;
 private final DatabaseCaps caps;

 private DatabaseType(int kind, String caption, DatabaseCaps caps) {
  this.kind = kind;
  this.caption = caption;
  this.caps = caps;
 }

 abstract DatabaseConnection newConnection(DatabaseDescriptor dd) throws InformException, SQLException;

 public DatabaseCaps caps() {return caps;}

 public boolean isOracle() {return this == ORACLE;}

 /**
  * Whether an empty scheme means the scheme named after the login (Oracle); the others have a
  * default scheme of their own.
  */
 public boolean useUserScheme() {return false;}

 /**
  * An unknown kind throws InformException; no default kind is assumed.
  */
 public static DatabaseType get(int kind) {
  for (DatabaseType t : values())
   if (t.kind == kind) return t;
  throw new InformException("Неизвестный тип СУБД: "+kind);
 }

 /** The kind of the metabase, as set in Ini.MetabaseDBKind. */
 public static DatabaseType getMetabaseType() {
  // Reads the ini value on each call.
  return get(Ini.MetabaseDBKind);
 }

 /** MS SQL Server has no vendor connection class: the JDBC defaults serve it. */
 private static class MsSqlConnection extends DatabaseConnection {
  MsSqlConnection(DatabaseDescriptor dd) throws InformException, SQLException {super(dd);}

  @Override
  protected String connectionString() {
   // Server and login only; the password is kept out of this text.
   return descriptor.getServer()+'@'+descriptor.getUserName();
  }

  @Override
  protected java.sql.Connection establishConnection() throws SQLException, InformException {
   // Checked before the driver is loaded, so a missing name gives a message with the database, not
   // a driver error.
   String ss = descriptor.getServer();
   if ((ss == null) || ss.isEmpty())
    throw new SQLException("Не задано имя БД MS SQL "+descriptor.getLogConnectionString(null));
   // The server part is "//host[:port];databaseName=db" or any other form the driver accepts.
   String url = "jdbc:sqlserver:"+ss;
   // Loading the class registers the driver with DriverManager. A missing driver jar is reported
   // together with the URL.
   try {Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");}
   catch (ClassNotFoundException ex) {throw InformException.detail(ex, descriptor.getLogConnectionString(url));}
   java.sql.Connection result = java.sql.DriverManager.getConnection(url, descriptor.getUserName(), descriptor.getPassword());
   // Auto-commit is off, so changes stay in the transaction until the connection commits.
   result.setAutoCommit(false);
   return result;
  }

  @Override
  public inform.agent.db.schema.DbScheme openScheme(String name) {
   return new inform.agent.db.connect.mssql.schema.Scheme(name, this, jdbcMetadata);
  }

  @Override
  public boolean isUniqueIndexConstraintException(SQLException ex) {
   // 2601: duplicate key in a unique index, 2627: unique constraint violation.
   return ex.getErrorCode() == 2601 || ex.getErrorCode() == 2627;
  }
 }
}
