package inform.agent.db.connect.oracle;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Plan;
import inform.agent.db.schema.DbScheme;
import inform.agent.scripts.SSContext;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.StructDescriptor;

/** 
  Подключение к БД Oracle.
  Имя БД записывается как в URL тонкого драйвера после "@" (TNS-имя или //host:port/service).
 */
public class Connection extends DatabaseConnection {
 private static final String SDO_GEOMETRY = "MDSYS.SDO_GEOMETRY";
 private static final String PLAN_SQL = "select plan_table_output from table(dbms_xplan.display())";
 /** The plan of the last run cursor of the session with its real row counts and times. */
 private static final String TRACE_PLAN_SQL = "select plan_table_output from table(dbms_xplan.display_cursor(null, null, 'ALLSTATS LAST'))";

 private StructDescriptor geometryDescriptor;

 public Connection(DatabaseDescriptor dd) throws InformException, SQLException { super(dd); }

 @Override
 protected String connectionString() {
  // The password is not part of this string.
  return descriptor.getServer()+'@'+descriptor.getUserName();
 }

 @Override
 protected java.sql.Connection establishConnection() throws SQLException, InformException {
  String ss = descriptor.getServer();
  // A missing database name is rejected before the driver is even loaded.
  if ((ss == null) || ss.isEmpty())
   throw new SQLException("Не задано имя БД Oracle "+descriptor.getLogConnectionString(null));
  // OCI goes through the client libraries of the host; the thin driver needs none.
  String url = (Ini.OCI ? "jdbc:oracle:oci:@" : "jdbc:oracle:thin:@")+ss;
  // Loading the class registers the driver with DriverManager. Its absence becomes an
  // InformException carrying the URL for the log.
  try {Class.forName("oracle.jdbc.OracleDriver");}
  catch (ClassNotFoundException ex) {throw InformException.detail(ex, descriptor.getLogConnectionString(url));}
  Properties properties = new Properties();
  properties.setProperty("user", descriptor.getUserName());
  properties.setProperty("password", descriptor.getPassword());
  java.sql.Connection result = DriverManager.getConnection(url, properties);
  // Auto-commit is off, so changes stay in the open transaction until the connection commits them.
  result.setAutoCommit(false);
  return result;
 }

 @Override
 public DbScheme openScheme(String name) {
  // Oracle uses the common scheme with no overrides.
  return new DbScheme(this, jdbcMetadata, name);
 }

 /** Descriptor of the SDO_GEOMETRY object type, read once per connection. */
 StructDescriptor geometryDescriptor() throws SQLException {
  // The descriptor is made at first use on the open connection and reused afterwards.
  if (geometryDescriptor == null) geometryDescriptor = StructDescriptor.createDescriptor(SDO_GEOMETRY, connection);
  return geometryDescriptor;
 }

 @Override
 protected inform.agent.db.connect.PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException {
  // The casts hold only for statements of the Oracle driver; another driver's statements would
  // throw ClassCastException.
  return new PreparedStatement(comment, sql, (OraclePreparedStatement)connection.prepareStatement(sql), this);
 }

 @Override
 protected inform.agent.db.connect.CallableStatement newCallableStatement(String comment, String sql) throws SQLException {
  return new CallableStatement(comment, sql, (OracleCallableStatement)connection.prepareCall(sql), this);
 }

 /**
  * Without trace the statement is EXPLAIN PLAN of the query and the plan is read from the plan
  * table; with trace the query itself runs (its rows are read through) and the plan of that run
  * is read with its real figures.
  */
 @Override
 protected Plan newExplainPlan(final boolean trace, String sql) throws SQLException, InformException {
  // With trace the query itself is prepared; without it the prepared text is EXPLAIN PLAN FOR the
  // query.
  return new Plan(prepareStatement(trace ? sql : "explain plan for "+sql)) {
   private inform.agent.db.connect.PreparedStatement planStatement;

   @Override
   public inform.agent.db.connect.ResultSet explain(SSContext ctx) throws SQLException {
    if (trace) {
     // All rows are read so the cursor runs to its end and ALLSTATS LAST has the real counts. The
     // set is closed even when reading fails.
     inform.agent.db.connect.ResultSet rs = statement.executeQuery(ctx);
     try {while (rs.next()) {}}
     finally {rs.close();}
    }
    else statement.execute(ctx);
    // The plan query is prepared once per Plan and reused by later explain calls.
    if (planStatement == null) planStatement = prepareStatement(trace ? TRACE_PLAN_SQL : PLAN_SQL);
    return planStatement.executeQuery(ctx);
   }

   @Override
   public void close() throws SQLException {
    // The plan statement is closed first; the main statement is closed even if that throws.
    try {if (planStatement != null) planStatement.close();}
    finally {super.close();}
   }
  };
 }

 @Override
 public boolean isUniqueIndexConstraintException(SQLException ex) {
  // ORA-00001: unique constraint violated.
  return ex.getErrorCode() == 1;
 }
}
