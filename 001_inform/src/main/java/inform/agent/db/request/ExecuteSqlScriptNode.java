/*
 * Runs the statement of an SQL script node against the database node that its descriptor names,
 * and replies with a tagged payload. execute decodes the descriptor from the request content and
 * checks that the id resolves to a database node. It then captures a connection for the session,
 * runs an optional pre-SQL statement, and takes one of three paths: analyzer advice, an explain
 * plan, or plain prepared execution. Each path passes its result set to sendResult;
 * applyParameters binds parameters for the explain and plain paths. The manager commits only when
 * every step succeeds, and it is released in every case.
 */
package inform.agent.db.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Advisor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SqlScriptNode;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class ExecuteSqlScriptNode extends AbstractDataRequest {

	public ExecuteSqlScriptNode(RequestHeader rq) {
		super(rq);
	}

	public void execute() throws Throwable {
		SqlScriptNode.Descriptor sqlDescriptor = new SqlScriptNode.Descriptor(getRequestContent());
		Node node = MtdEngine.getNode(sqlDescriptor.getDatabaseId());
		if (node == null) {
			MtdEngine.throwDetailError("Не найден узел соединения с базой данных", sqlDescriptor.getDatabaseId());;
		}
		if (!(node instanceof DatabaseNode)) {
			// An id of 0 means no node was chosen, so that case raises its own message before the
			// generic one.
			if (sqlDescriptor.getDatabaseId() == 0.0D) {
				MtdEngine.throwDetailError("Не задан узел соединения с базой данных", sqlDescriptor.getDatabaseId());;
			}
			MtdEngine.throwDetailError("Узел не является соединением с базой данных", sqlDescriptor.getDatabaseId());;
		}
		ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteSqlScriptNode");
		DatabaseConnection connection = connectionManager.getConnection(sqlDescriptor.getDatabaseId(), "rq:GetRecordContent:logger");
		try {
			String preSql = sqlDescriptor.getPreSql();
			// The pre-SQL runs in a separate plain statement, which is closed before the main
			// statement is created and before the single commit below.
			if (!Strings.isVoid(preSql)) {
				Statement statement = connection.createStatement();
				try {
					statement.setLogDangerSQL();
					statement.execute(null, preSql);
					idle();
				}finally {
					statement.close();
				}
			}
			if (sqlDescriptor.analyze()) {
				Advisor advisor = connection.createAdvisor(sqlDescriptor.getSql());
				try {
					ResultSet rs = advisor.advise(null);
					idle();
					// Advice has no update count and no statement, so -1 and null are passed, and
					// only result-set and connection warnings can be collected.
					sendResult(connection, null, rs, -1, sqlDescriptor.isCheckWarnings());
				}finally {
					advisor.close();
				}
			}else if (sqlDescriptor.explain()) {
				Plan plan = connection.createExplainPlan(sqlDescriptor.getTrace(), sqlDescriptor.getSql());
				try {
					PreparedStatement statement = plan.statement();
					applyParameters(statement, sqlDescriptor.parameters());
					ResultSet rs = plan.explain(null);
					idle();
					sendResult(connection, statement, rs, -1, sqlDescriptor.isCheckWarnings());
				}finally {
					plan.close();
				}
			}else {
				PreparedStatement statement = connection.prepareStatement(sqlDescriptor.getSql());
				try {
					statement.setLogDangerSQL();
					applyParameters(statement, sqlDescriptor.parameters());
					int uc = statement.execute(null);
					idle();
					ResultSet rs = statement.getResultSet();
					sendResult(connection, statement, rs, uc, sqlDescriptor.isCheckWarnings());
				}finally {
					statement.close();
				}
			}
			// Commit is reached only if nothing above threw; the finally block releases the
			// manager either way.
			connectionManager.commit();
			connection.setDirtySqlConsole();
		}finally {
			connectionManager.release();
		}
	}
	
	/**
	 * Writes tag 21 with the update count unless it is -1, then the result rows, then, if
	 * requested, all warnings as one string under tag 20. For example, an UPDATE touching 3 rows
	 * with no result set and no warnings yields only tag 21 = 3.
	 */
	private void sendResult(DatabaseConnection cn, PreparedStatement ps, ResultSet rs, int updateCount, boolean checkWarnings) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(out);
		if (updateCount > -1) {
			writer.putInt32(21, updateCount);
		}
		if (rs != null) {
			writeResultSet(writer, rs, 0.0D);
		}
		if (checkWarnings) {
			StringBuilder warnings = new StringBuilder();
			if (rs != null) {
				appendWarnings(warnings, rs.getWarnings());
			}
			if (ps != null) {
				appendWarnings(warnings, ps.getWarnings());
			}
			appendWarnings(warnings, cn.getWarnings());
			if (warnings.length() > 0) {
				writer.putString(20, warnings.toString());
				}
		}
		writer.flush();
		sendResult(out.internalBuffer(), out.size());
	}

	/**
	 * Follows the SQLWarning chain through getNextWarning and appends each warning's string form
	 * plus a newline; a null start appends nothing.
	 */
	private void appendWarnings(StringBuilder to, SQLWarning warnings) {
		while(warnings != null) {
			to
				.append(warnings)
				.append('\n');
			warnings = warnings.getNextWarning();
		}
	}

	/**
	 * Binds parameters in iteration order to positions counted from 1. A null value is bound as
	 * SQL NULL of its type; otherwise the value is cast by type, with DATE_TIME and TIMESTAMP
	 * carried as Double. Any other type throws before the statement runs.
	 */
	private void applyParameters(PreparedStatement statement, Iterable<SqlScriptNode.Descriptor.Parameter> parameters) throws SQLException {
		int pidx = 1;
		for (SqlScriptNode.Descriptor.Parameter p: parameters) {
			if (p.value == null) {
				statement.setNull(pidx, p.type);
			}else {
				switch(p.type) {
				case INTEGER:
					statement.setInt(pidx, ((Integer)p.value).intValue());
					break;
				case DOUBLE:
					statement.setDouble(pidx, ((Double)p.value).doubleValue());
					break;
				case DATE_TIME:
					statement.setDateTime(pidx, ((Double)p.value).doubleValue());
					break;
				case TIMESTAMP:
					statement.setTimestamp(pidx, DateTime.toSqlTime(((Double)p.value).doubleValue()));
					break;
				case STRING:
				case UNICODE:
					statement.setString(pidx, (String)p.value);
					break;
				case BOOLEAN:
					statement.setBoolean(pidx, ((Boolean)p.value).booleanValue());
					break;
				default:
					throw new InformException("Unsupported parameter type ("+p.type+')');
				}
			}
			pidx++;
		}
	}
	
}
