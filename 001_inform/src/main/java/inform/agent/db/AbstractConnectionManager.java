package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Менеджер подключений задачи или запроса к базам данных: выдаёт подключения по идентификатору
 * базы, фиксирует и откатывает их вместе и хранит изменённые, ещё не сохранённые записи.
 * <p>
 * The connections themselves are kept by the subclass ({@link inform.agent.db.connect.ConnectionManager}).
 */
public abstract class AbstractConnectionManager {

	/** Rows changed by scripts and not saved yet. */
	protected final ArrayList<Row> modifiedRows = new ArrayList<>();

	/**
	 * The connection to the database, opened on first request and kept until release().
	 */
	public abstract DatabaseConnection getConnection(double databaseId, String name) throws SQLException;

	/** Commits every open connection. */
	public abstract void commit() throws SQLException;

	/** Rolls back every open connection. */
	public abstract void rollback() throws SQLException;

	/** Closes or returns the connections; the manager is not used after that. */
	public abstract void release();

	/** The manager is a personal session of a user, kept between requests. */
	public abstract boolean isPersonalSession();

	/** A connector to the metabase that works within this manager's transaction. */
	public abstract Connector metadataConnector(String name);

	/** In root mode the connections are owned by this manager and are not shared with a parent. */
	public abstract void rootConnectionMode(boolean root);

	/**
	 * The live list is returned, not a copy; changes to it change the manager's pending rows.
	 */
	public ArrayList<Row> getModifiedRows() {
		return modifiedRows;
	}

	/**
	 * True while some row is still waiting for save().
	 */
	public boolean hasModifications() {
		return !modifiedRows.isEmpty();
	}

	/**
	 * Writes the changed rows to their databases: a new row is inserted, any other row gets its
	 * changed columns updated; the change is registered in the data audit of the connection, if
	 * it has one. Nothing is committed here.
	 */
	public void save(SSContext ssContext) throws SQLException, IOException {
		ArrayList<TableDataAudit> audits = new ArrayList<>();
		// Iterates over a copy because rows are removed inside the loop. Every row is marked saved
		// and removed, even one with no changes; if saveRow throws, the rows not reached stay in
		// the list.
		for (Row row : new ArrayList<>(modifiedRows)) {
			if (row.isModified()) {
				TableDataAudit audit = saveRow(ssContext, row);
				// Each audit is kept once and flushed only after all rows are written, so it holds
				// every modification of this save before flushing.
				if (audit != null && !audits.contains(audit)) {
					audits.add(audit);
				}
			}
			row.saved();
			modifiedRows.remove(row);
		}
		for (TableDataAudit audit : audits) {
			audit.flush();
		}
	}

	/**
	 * Writes the row; returns the audit its change was registered in, null without one.
	 */
	private TableDataAudit saveRow(SSContext ssContext, Row row) throws SQLException {
		TableDescriptor table = row.getTableDescriptor();
		FieldDescriptor recordId = table.getRecordIdField();
		List<FieldDescriptor> columns = new ArrayList<>();
		for (FieldDescriptor field : table.getFields()) {
			// Abstract fields are never written; a new row writes all other fields, an existing
			// row only those it changed.
			if (!field.isAbstract() && (row.isNew() || row.isModified(field.getIndex()))) {
				columns.add(field);
			}
		}
		// For INTERNAL tables the insert also writes the record id column, bound from row.getId().
		boolean implicitId = table.getKind() == TableDescriptor.Kind.INTERNAL;
		// An existing row with no changed columns sends no statement and is not audited.
		if (!row.isNew() && columns.isEmpty()) {
			return null;
		}
		// An update finds its row by the record id field, so it cannot run without one.
		if (!row.isNew() && recordId == null) {
			throw new InformException("Невозможно сохранить запись таблицы " + table + " без первичного ключа");
		}
		DatabaseConnection connection = getConnection(table.getDbId(), "AbstractConnectionManager.save");
		StringBuilder sql = new StringBuilder();
		if (row.isNew()) {
			sql.append("insert into ");
			connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
			sql.append(" (");
			String sep = "";
			if (implicitId) {
				sql.append(recordId.getRawName());
				sep = ",";
			}
			for (FieldDescriptor field : columns) {
				sql.append(sep).append(field.getRawName());
				sep = ",";
			}
			sql.append(") values (");
			sep = "";
			// Starting at -1 adds one placeholder for the id: 3 columns with an implicit id give
			// four "?".
			for (int i = implicitId ? -1 : 0; i < columns.size(); i++) {
				sql.append(sep).append('?');
				sep = ",";
			}
			sql.append(')');
		} else {
			sql.append("update ");
			connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
			sql.append(" set ");
			String sep = "";
			for (FieldDescriptor field : columns) {
				sql.append(sep).append(field.getRawName()).append("=?");
				sep = ",";
			}
			sql.append(" where ").append(recordId.getRawName()).append("=?");
		}
		PreparedStatement statement = connection.prepareStatement(sql.toString());
		try {
			// Binding order must match the SQL text: the id first for an implicit insert, then the
			// columns, then the id of the update's where clause.
			int index = 0;
			if (row.isNew() && implicitId) {
				statement.setDouble(++index, row.getId());
			}
			for (FieldDescriptor field : columns) {
				bind(statement, ++index, field, row.getValue(field.getIndex()));
			}
			if (!row.isNew()) {
				statement.setDouble(++index, row.getId());
			}
			statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
		TableDataAudit audit = connection.getTableDataAudit();
		if (audit != null) {
			audit.registrateModification(table, row.getId(), row.isNew() ? AuditModification.APPEND : AuditModification.MODIFY);
		}
		return audit;
	}

	/**
	 * Binds a row value of the field by the field's type; null binds a typed null.
	 */
	static void bind(PreparedStatement statement, int index, FieldDescriptor field, Object value) throws SQLException {
		// The SQL type comes from the field, not from the value's Java class.
		SqlDataType type = field.getType().toSqlDataType();
		if (value == null) {
			statement.setNull(index, type);
			return;
		}
		switch (type) {
			case STRING:
			case UNICODE:
				statement.setString(index, value.toString());
				break;
			case INTEGER:
				// The value is truncated to int: 3.7 is bound as 3.
				statement.setInt(index, ((Number) value).intValue());
				break;
			case DOUBLE:
				statement.setDouble(index, ((Number) value).doubleValue());
				break;
			case DATE_TIME:
			case TIMESTAMP:
				// Date and time values are passed on as a double.
				statement.setDateTime(index, ((Number) value).doubleValue());
				break;
			case BOOLEAN:
				// A Boolean is used as is; any number is true unless it equals 0, so 2 is true and
				// 0.0 is false.
				statement.setBoolean(index, value instanceof Boolean ? (Boolean) value : ((Number) value).doubleValue() != 0);
				break;
			case BLOB:
				statement.setBlob(index, (byte[]) value);
				break;
			case GEOMETRY:
				statement.setGeometry(index, (Geometry) value);
				break;
			// Any other type fails before the statement runs.
			default:
				throw new InformException("Сохранение значения поля " + field + " типа " + field.getType() + " не поддерживается");
		}
	}
}
