/*
 * Opens JDBC connections to H2 and supplies the H2 parts of the shared DatabaseConnection base:
 * schema objects, EXPLAIN plans, prepared statements and detection of unique-key violations.
 * establishConnection takes the descriptor's server string and resolves it through Core.mountfs
 * when it names a file. It then appends default settings that the string does not already set, and
 * registers to_date on the new connection before returning it.
 */
package inform.agent.db.connect.h2;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.h2.schema.Scheme;
import inform.agent.db.schema.DbScheme;
import inform.agent.scripts.SSContext;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** 
  Подключение к БД семейства H2.
 */
public class Connection extends DatabaseConnection {
 /**
  * Multiplied by 1024 before it goes into the URL, so 128 gives cache_size=131072.
  */
 private final static int CACHE_SIZE = 128;
 
 public Connection(DatabaseDescriptor dd) throws InformException, SQLException { super(dd); }

 @Override
 protected String connectionString() {
  return descriptor.getServer()+'@'+descriptor.getUserName();
 }

 @Override
 protected java.sql.Connection establishConnection() throws SQLException, InformException {
  String ss = descriptor.getServer();
  if ((ss==null) || ss.isEmpty())
   throw new SQLException("Не задано имя БД H2"); 
  // Path resolution is skipped in embedded mode and for tcp: or mem: names; any other name must
  // contain ':' or it is rejected before mountfs checks and resolves it.
  if (!Ini.EmbeddedMode && !(ss.startsWith("tcp:") || ss.startsWith("mem:"))) {
   // БД в файле
   if (!ss.contains(":")) throw new InformException("Не задана точка монтирования для '"+
                                                    descriptor.getLogConnectionString(ss)+'\'');
   try {Core.mountfs.checkPath(ss); ss = Core.mountfs.resolvePath(ss);}
   catch(Exception ex) {throw InformException.wrap(ex);}
  }
  // The checks use a lower-cased copy so a setting the user wrote in any case is kept, while
  // additions go onto the original string; e.g. "x:db;CACHE_SIZE=4096" keeps its cache size but
  // gains ";mvcc=true".
  String lss = ss.toLowerCase();
  if (!lss.contains("cache_size=")) ss += ";cache_size="+(1024*CACHE_SIZE);
  if (!lss.contains("mvcc=")) ss += ";mvcc=true";
  if (Ini.H2SyncCommit && !lss.contains("write_delay=")) ss += ";WRITE_DELAY=0";
  String url = "jdbc:h2:"+ss;

  java.sql.Connection c = DriverManager.getConnection(url, descriptor.getUserName(), descriptor.getPassword());
  // Регистрация функции to_date() в H2
  Statement st = c.createStatement();
  try {Compat.init(st);}
  finally {st.close();}
  return c;
 }

 @Override
 public DbScheme openScheme(String name) {
  return new Scheme(name, this, jdbcMetadata);
 }

 @Override
 protected Plan newExplainPlan(final boolean repeat, String sql) throws SQLException, InformException {
  // repeat selects EXPLAIN ANALYZE; the plan rows are read by running the prepared explain
  // statement as a query.
  return new Plan(prepareStatement("explain "+(repeat?"analyze ":"")+sql)) {
   @Override
   public inform.agent.db.connect.ResultSet explain(SSContext ctx) throws SQLException {return statement.executeQuery(ctx);}
  };
 }

 @Override
 public boolean isUniqueIndexConstraintException(SQLException ex) {
  // H2 reports unique-key violations with SQL state 23505; any other state, null included, gives
  // false.
  if ("23505".equals(ex.getSQLState())) return true;
  return false;
 }

 @Override
 protected PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException {
  return new PreparedStatement(comment, sql, connection.prepareStatement(sql), this);
 }
}
