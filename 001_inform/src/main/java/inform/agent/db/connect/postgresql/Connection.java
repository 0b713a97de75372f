/*
 * Opens PostgreSQL JDBC connections for the base DatabaseConnection and supplies PostgreSQL
 * statement, schema and batch-insert objects. establishConnection checks the server string, builds
 * the URL and properties, and turns auto-commit off, so all work waits for an explicit commit or
 * rollback. Error handling uses PostgreSQL SQLState codes and ends the transaction after a
 * failure.
 */
package inform.agent.db.connect.postgresql;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.BatchInsertEngine;
import inform.agent.db.BatchInsertEnginePGSQL;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.Statement;
import inform.agent.db.connect.postgresql.schema.Scheme;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

import org.postgresql.PGConnection;

public class  Connection extends DatabaseConnection{
	
	/**
	 * Accepts "//host/db" or "//host:port/db". For example "//localhost:5432/main" matches, while
	 * "localhost/main" and "//localhost/main/x" are rejected.
	 */
	private static final Pattern RG_SSRV=Pattern.compile("//[^/:]+(:\\d+)?/[^/]+");
	
	public Connection(DatabaseDescriptor descriptor) throws InformException, SQLException{
		super(descriptor);
		anycaseFixationNeed=true;
	}
	
	@Override
	protected String connectionString(){
		return descriptor.getServer()+'@'+descriptor.getUserName();
	}

	@Override
	protected inform.agent.db.connect.PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException{
		java.sql.PreparedStatement preparedStatement=connection.prepareStatement(sql);
		// The driver reads results in batches of 1024 rows. The PostgreSQL driver does this only
		// outside auto-commit, which establishConnection turns off.
		preparedStatement.setFetchSize(1024);
		return new inform.agent.db.connect.postgresql.PreparedStatement(comment, sql, preparedStatement, this);
	}

	
	@Override
	protected Plan newExplainPlan(boolean trace, String sqlText) throws SQLException, InformException{
		// With trace the options add analyse, which really executes the statement to measure
		// timing and buffers. Without it only the estimated plan is produced.
		return new Plan(prepareStatement("explain("+(trace?"analyse, buffers, timing, ":"")+"costs, verbose) "+sqlText)){
			@Override
			public inform.agent.db.connect.ResultSet explain(SSContext ssContext) throws SQLException{
				return statement.executeQuery(ssContext);
			}
		};
	}

	private String getAppName(){
		StringBuilder r=new StringBuilder();
		// The agent ID is preferred to the agent name. For example ID "A1", server ID "S", process
		// 42, node 3 and connection id 7 give "A1@S_p42n3#7"; without a server ID the "@S" is
		// dropped.
		if(Strings.isVoid(Ini.AgentID)){
			r.append(Ini.AgentName);
		}else{
			r.append(Ini.AgentID);
		}
		if(!Strings.isVoid(Ini.ServerID)) r.append('@').append(Ini.ServerID);
		long nodeID=descriptor.getNodeId();
		r
		.append("_p")
		.append(Ini.ProcessID)
		.append('n').append(nodeID)
		.append('#').append(id)
		;
		return r.toString();
	}
	
	@Override
	protected java.sql.Connection establishConnection() throws SQLException, InformException{
		String url;
		String ss=descriptor.getServer();
		if(ss==null||ss.isEmpty()) throw new SQLException("Не задано имя БД PostgreSQL "+descriptor.getLogConnectionString(null));
		if(!RG_SSRV.matcher(ss).matches()) throw new SQLException("Неверный формат имени БД PostgreSQL (ожидается: \"//<host>[:<port>]/<db>\")");
		url="jdbc:postgresql:"+descriptor.getServer();
		try{
			Class.forName ("org.postgresql.Driver");
		}catch(ClassNotFoundException ex){
			throw InformException.detail(ex,descriptor.getLogConnectionString(null));
		}
		java.util.Properties connInfo=new java.util.Properties();
		connInfo.setProperty("user", descriptor.getUserName());
		connInfo.setProperty("password", descriptor.getPassword());
		connInfo.setProperty("ApplicationName", getAppName());
		// A value of 0 turns off the driver's cache of prepared queries.
		connInfo.setProperty("preparedStatementCacheQueries","0");
		java.sql.Connection result=java.sql.DriverManager.getConnection(url, connInfo);
		result.setAutoCommit(false);
		return result;
	}
	
	/**
	 * Выполнить фиксацию с освобождением блокировок, установленных инструкциями SELECT.
	 */
	@Override
	public void commitForReleaseSelectLocks() throws SQLException{
		commit();
	}

	@Override
	public DbScheme openScheme(String name){
		return new Scheme(name,this,jdbcMetadata);
	}

	@Override
	public void restoreTransactionAfterException(boolean commit) throws SQLException{
		// PostgreSQL rejects further statements in a transaction that hit an error until that
		// transaction ends, so it is ended either way.
		if(commit){
			this.commit();
		}else{
			this.rollback();
		}
	}

	@Override
	public boolean isUniqueIndexConstraintException(SQLException ex){
		return "23505".equals(ex.getSQLState());
	}
	
	@Override
	protected inform.agent.db.connect.CallableStatement newCallableStatement(String comment, String sql) throws SQLException{
		return new inform.agent.db.connect.postgresql.CallableStatement(comment, sql, connection.prepareCall(sql), this); 
	}
	
	@Override
	protected void custom_PreparedStatement_setNull(java.sql.PreparedStatement statement, int parameterIndex, SqlDataType type) throws SQLException{
		switch(type){
		case BLOB:
			// Null blobs are typed BINARY and null DATE_TIME values TIMESTAMP; every other type
			// uses the base mapping.
			statement.setNull(parameterIndex,Types.BINARY);
			break;
		case DATE_TIME:
			statement.setNull(parameterIndex,Types.TIMESTAMP);
			break;
		default:
			super.custom_PreparedStatement_setNull(statement, parameterIndex, type);
		}
	}

	@Override
	public void setAllConstraintsDeferred(SSContext ssContext) throws SQLException {
		// Once the inherited deferredCheckConstraints flag is set, repeat calls do nothing.
		// Otherwise the base step runs first, then SET CONSTRAINTS, which affects only deferrable
		// constraints until the transaction ends.
		if(deferredCheckConstraints) return;
		super.setAllConstraintsDeferred(ssContext);
		Statement statement=this.createStatement();
		try{
			statement.execute(ssContext, "set constraints all deferred");
		}finally{
			try{
				statement.close();
			}catch(Throwable e){
				// A failure to close is only logged, so it never replaces an exception from
				// execute.
				Core.logger.error(null,e);
			}
		}
	}
	
	@Override
	public BatchInsertEngine createBatchInsertEngine(AbstractConnectionManager connectionManager) throws SQLException{
		assert connection instanceof PGConnection;
		// The assert is checked only when assertions are enabled; otherwise a connection of
		// another kind fails here with ClassCastException.
		return new BatchInsertEnginePGSQL(connectionManager, this, ((PGConnection) connection).getCopyAPI());
	}
}
