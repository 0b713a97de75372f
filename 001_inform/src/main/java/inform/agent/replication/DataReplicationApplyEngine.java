/*
 * Applies received table records to the local databases, table by table. beginUploadTableData
 * selects the current table, its record id field and the cached connection of its database, and in
 * replace mode empties the table first. applyRecord and deleteRecord then work on that table and
 * log their changes to the database's audit. endUploadTableData flushes the batched audit, and
 * commit or rollback ends the transactions of all databases through the connection manager.
 * Connections and audits are kept per database id until release. Records that arrive before a
 * table has begun are rejected by checkTable.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes the records of received table data: a changed record is updated, or inserted when it is
 * not there (always inserted in insert mode), a deleted record is deleted. Each database gets one
 * connection for the whole upload; the changes go to the data change log marked with the receiver
 * and the replica, so they are not sent back. commit and rollback end all of them.
 */
public class DataReplicationApplyEngine {

	/**
	 * One field value of a received record; the tag is the value tag of TableDataIO.
	 */
	static class Value {
		final FieldDescriptor field;
		/**
		 * The tag selects which of number, string and raw the audit records. bind goes by the
		 * field type instead and uses the tag only for null.
		 */
		final int tag;
		final double number;
		final String string;
		final byte[] raw;

		Value(FieldDescriptor field, int tag, double number, String string, byte[] raw) {
			this.field = field;
			this.tag = tag;
			this.number = number;
			this.string = string;
			this.raw = raw;
		}
	}

	/**
	 * One entry per database id. audit is null when params.auditData is off.
	 */
	private static class Database implements DoubleHash.Entry {
		final double id;
		final DatabaseConnection connection;
		final TableDataAudit audit;

		Database(double id, DatabaseConnection connection, TableDataAudit audit) {
			this.id = id;
			this.connection = connection;
			this.audit = audit;
		}

		@Override
		public double key() {
			return id;
		}
	}

	public DataReplicationApplyEngine(SSContext ssContext, ServerSideHost host, UploadParams params) {
		this.ssContext = ssContext;
		this.host = host;
		this.params = params;
		this.replaceData = params.replaceData;
		this.insertData = params.insertData;
		connectionManager = new ConnectionManager(ssContext, "DataReplicationApplyEngine", true);
	}

	public void setReplaceData(boolean replaceData) {
		this.replaceData = replaceData;
	}

	public void setInsertData(boolean insertData) {
		this.insertData = insertData;
	}

	/**
	 * Starts the records of a table; in replace mode its records are deleted first.
	 */
	public void beginUploadTableData(TableDescriptor table) throws SQLException {
		// Ending the previous table first flushes its audit, so beginning a new table works as a
		// switch between tables.
		endUploadTableData();
		// A table without records of its own (a view, a virtual table) takes none.
		if (!table.isRealTable()) return;
		// For a table that is not real, table stays null after endUploadTableData, so any records
		// sent for it fail in checkTable.
		this.table = table;
		recordIdField = table.getRecordIdField();
		if (recordIdField == null) {
			throw new InformException("Таблица " + table + " не имеет поля идентификатора записи");
		}
		database = getDatabase(table.getDbId());
		// The deletion runs in the same connection as the inserts that follow, so it commits or
		// rolls back together with them.
		if (replaceData) {
			deleteAll(ssContext, database.connection, table, database.audit);
		}
	}

	public void endUploadTableData() throws SQLException {
		if (database != null && database.audit != null) {
			database.audit.flush();
		}
		table = null;
		database = null;
	}

	public void commit() throws SQLException {
		endUploadTableData();
		connectionManager.commit();
	}

	public void rollback() throws SQLException {
		// Unlike commit, the pending audit entries are not flushed here.
		table = null;
		database = null;
		connectionManager.rollback();
	}

	void release() {
		// Clears the cache, so a later table opens its connection through the manager again.
		databases.clear();
		connectionManager.release();
	}

	/**
	 * Writes one received record; only values of the given fields are written.
	 */
	void applyRecord(double recordId, List<Value> values) throws SQLException {
		checkTable();
		StringBuilder name = new StringBuilder();
		database.connection.getDescriptor().appendTableRawName(table.getRawName(), name);
		// In insert mode updated stays 0, so the insert branch always runs.
		int updated = 0;
		if (!insertData) {
			StringBuilder sql = new StringBuilder("update ").append(name).append(" set");
			// The first separator is a space, giving "set a=?", and later ones give ",b=?".
			char comma = ' ';
			for (Value v : values) {
				sql.append(comma).append(v.field.getRawName()).append("=?");
				comma = ',';
			}
			if (values.isEmpty()) {
				// Nothing to change; only whether the record is there decides on the insert.
				sql.setLength(0);
				sql.append("select count(*) from ").append(name).append(" where ").append(recordIdField.getRawName()).append("=?");
				// A count of 1 or more means the record exists, which makes the change MODIFY and
				// skips the insert.
				updated = count(sql.toString(), recordId);
			} else {
				sql.append(" where ").append(recordIdField.getRawName()).append("=?");
				PreparedStatement statement = database.connection.prepareStatement("DataReplicationApplyEngine.update", sql.toString());
				try {
					int i = 0;
					for (Value v : values) bind(statement, ++i, v);
					statement.setDouble(++i, recordId);
					// An update count of 0 means no row has this id, and the record is inserted
					// below.
					updated = statement.executeUpdate(ssContext);
				} finally {
					statement.close();
				}
			}
		}
		AuditModification modification = AuditModification.MODIFY;
		if (updated == 0) {
			modification = AuditModification.APPEND;
			// The record id column always comes first and is bound from recordId. A value of that
			// field is skipped so the column is not listed twice. Example: values for id and name
			// give "(id,name) values (?,?)".
			StringBuilder sql = new StringBuilder("insert into ").append(name).append(" (").append(recordIdField.getRawName());
			StringBuilder marks = new StringBuilder("?");
			for (Value v : values) {
				if (v.field == recordIdField) continue;
				sql.append(',').append(v.field.getRawName());
				marks.append(",?");
			}
			sql.append(") values (").append(marks).append(')');
			PreparedStatement statement = database.connection.prepareStatement("DataReplicationApplyEngine.insert", sql.toString());
			try {
				int i = 0;
				statement.setDouble(++i, recordId);
				for (Value v : values) {
					if (v.field != recordIdField) bind(statement, ++i, v);
				}
				statement.executeUpdate(ssContext);
			} finally {
				statement.close();
			}
		}
		if (database.audit != null) {
			if (params.detailedAuditData) {
				AuditInfo info = new AuditInfo(database.audit, table, recordId, modification);
				for (Value v : values) {
					AuditInfo.Value av = info.setField(v.field);
					// The audit value follows the tag. Any tag other than null, string or raw is
					// recorded as a number.
					switch (v.tag) {
						case TableDataIO.TAG_VAL_NULL:
							av.setNull();
							break;
						case TableDataIO.TAG_VAL_STRING:
							av.setString(v.string);
							break;
						case TableDataIO.TAG_VAL_RAW:
							av.setBlob(v.raw);
							break;
						default:
							av.setNumber(v.number);
							break;
					}
				}
			}
			// Logged for both updates and inserts, with MODIFY or APPEND as chosen above.
			database.audit.registrateModification(table, recordId, modification);
		}
	}

	void deleteRecord(double recordId) throws SQLException {
		checkTable();
		StringBuilder sql = new StringBuilder("delete from ");
		database.connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" where ").append(recordIdField.getRawName()).append("=?");
		PreparedStatement statement = database.connection.prepareStatement("DataReplicationApplyEngine.delete", sql.toString());
		int deleted;
		try {
			statement.setDouble(1, recordId);
			deleted = statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
		// Only a delete that removed a row is logged.
		if (deleted != 0 && database.audit != null) {
			database.audit.registrateModification(table, recordId, AuditModification.DELETE);
		}
	}

	private void checkTable() {
		if (table == null) {
			ReplicationApplyEngine.throwInvalidReplicationStream("данные вне таблицы");
		}
	}

	private int count(String sql, double recordId) throws SQLException {
		PreparedStatement statement = database.connection.prepareStatement("DataReplicationApplyEngine.count", sql);
		try {
			statement.setDouble(1, recordId);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				// An empty result counts as 0, meaning the record is absent.
				return resultSet.next() ? resultSet.getInt(1) : 0;
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * The connection of a database, opened at the first table of it. Deferred constraint checking
	 * is switched on where the database has it.
	 */
	private Database getDatabase(double databaseId) throws SQLException {
		// The connection of a database is opened once, at the first table of that database, and
		// reused for its later tables.
		Database db = databases.get(databaseId);
		if (db == null) {
			DatabaseConnection connection = connectionManager.getConnection(databaseId, "DataReplicationApplyEngine");
			if (params.deferredCheckConstraints) {
				DatabaseType type = connection.getDescriptor().getDatabaseType();
				// On other database types nothing is run, and constraints are checked as usual.
				if (type == DatabaseType.POSTGRESQL || type == DatabaseType.ORACLE) {
					Statement statement = connection.createStatement();
					try {
						statement.execute(ssContext, "set constraints all deferred");
					} finally {
						statement.close();
					}
				}
			}
			TableDataAudit audit = null;
			if (params.auditData) {
				// Without a host, the user and session ids are 0. An apply account replaces only
				// the effective user.
				double userId = host != null ? host.getUserID() : 0.0;
				double effectiveUserId = params.applyAccount != null ? params.applyAccount.getId() : userId;
				double sessionId = host != null ? host.getSessionID() : 0.0;
				audit = new TableDataAudit(ssContext, connection, userId, effectiveUserId, params.receiverId, params.replicaId, sessionId);
				// Batched entries are written when endUploadTableData or commit flushes the audit.
				audit.setBatchMode(true);
			}
			db = new Database(databaseId, connection, audit);
			databases.add(db);
		}
		return db;
	}

	/**
	 * Deletes every record of the table of the node, in the connection given when it is one of the
	 * table's database, else in a connection of its own that is committed here. The deletions are
	 * logged as made by the user and the session, with the replication node and the replica.
	 */
	public static void truncateTableRecords(SSContext ssContext, DatabaseConnection connection, TableNode node, double replNodeId,
			double replicaId, double userId, double sessionId, Security security) throws SQLException {
		TableDescriptor table = node.getDescriptor();
		if (!table.isRealTable()) return;
		// The database node id is compared with the table's database id cast to long. A missing
		// connection, or one to another database, makes this method open a connection of its own.
		boolean own = connection == null || connection.getDescriptor().getNodeId() != (long) table.getDbId();
		DatabaseConnection target = own ? table.getDatabaseDescriptor().connectPrivileged("DataReplicationApplyEngine.truncate") : connection;
		try {
			double effectiveUserId = security != null ? security.id : userId;
			TableDataAudit audit = new TableDataAudit(ssContext, target, userId, effectiveUserId, replNodeId, replicaId, sessionId);
			audit.setBatchMode(true);
			deleteAll(ssContext, target, table, audit);
			audit.flush();
			// Only its own connection is committed and closed. A connection that was passed in is
			// left to the caller.
			if (own) target.commit();
		} finally {
			if (own) target.close();
		}
		Core.logger.info("Удалены записи таблицы {}", table);
	}

	private static void deleteAll(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, TableDataAudit audit) throws SQLException {
		FieldDescriptor recordIdField = table.getRecordIdField();
		StringBuilder name = new StringBuilder();
		connection.getDescriptor().appendTableRawName(table.getRawName(), name);
		// The ids are read before the delete, since they are gone afterwards. This happens only
		// when there is an audit, a record id field and an audit type other than NONE.
		if (audit != null && recordIdField != null && table.getAuditType() != TableDescriptor.AuditType.NONE) {
			DoubleList ids = new DoubleList(1024);
			PreparedStatement select = connection.prepareStatement("DataReplicationApplyEngine.truncate",
					"select " + recordIdField.getRawName() + " from " + name);
			try {
				ResultSet resultSet = select.executeQuery(ssContext);
				try {
					while (resultSet.next()) ids.add(resultSet.getDouble(1));
				} finally {
					resultSet.close();
				}
			} finally {
				select.close();
			}
			for (int i = 0; i < ids.size(); i++) {
				audit.registrateModification(table, ids.get(i), AuditModification.DELETE);
			}
		}
		// With no where clause, the delete removes every row of the table.
		PreparedStatement delete = connection.prepareStatement("DataReplicationApplyEngine.truncate", "delete from " + name);
		try {
			delete.executeUpdate(ssContext);
		} finally {
			delete.close();
		}
	}

	/**
	 * Binds a value by the type of its field, as CommitRequest does.
	 */
	private static void bind(PreparedStatement statement, int index, Value v) throws SQLException {
		FieldDescriptor field = v.field;
		// A null tag is bound as a typed SQL null before the field type is looked at.
		if (v.tag == TableDataIO.TAG_VAL_NULL) {
			statement.setNull(index, field.getType().toSqlDataType());
			return;
		}
		switch (field.getType()) {
			case BOOLEAN:
				statement.setBoolean(index, v.number != 0);
				break;
			case INTEGER:
				statement.setInt(index, (int) v.number);
				break;
			case DATE_TIME:
				statement.setDateTime(index, v.number);
				break;
			case STRING:
			case UNICODE:
			case FILE:
			case BIG_NUMBER:
				// Uses the string if there is one, else the raw bytes decoded as UTF-8, else null.
				statement.setString(index, v.string != null ? v.string : v.raw != null ? new String(v.raw, StandardCharsets.UTF_8) : null);
				break;
			case BLOB:
			case GEOMETRY:
				statement.setBlob(index, v.raw);
				break;
			default:
				// Any other type is bound as a double.
				statement.setDouble(index, v.number);
				break;
		}
	}

	private final SSContext ssContext;
	private final ServerSideHost host;
	private final UploadParams params;
	private final ConnectionManager connectionManager;
	private final DoubleHash<Database> databases = new DoubleHash<>();
	private boolean replaceData;
	private boolean insertData;
	/**
	 * The state of the current table, set by beginUploadTableData and cleared by
	 * endUploadTableData and rollback.
	 */
	private TableDescriptor table = null;
	private FieldDescriptor recordIdField = null;
	private Database database = null;
}
