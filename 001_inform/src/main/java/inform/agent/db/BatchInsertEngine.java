package inform.agent.db;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Пакетная вставка записей в таблицу: begin(), add() для каждой записи, end().
 * <p>
 * This engine inserts row by row through one prepared INSERT; a database may have a faster one
 * (see {@link BatchInsertEnginePGSQL}). Values are given in the order of the fields: numbers,
 * DATE_TIME as days (inform.adt.DateTime), strings, booleans, byte arrays, or null.
 */
public class BatchInsertEngine {

	/** The manager whose transaction the rows are inserted in. */
	protected final AbstractConnectionManager connectionManager;
	/**
	 * The connection the INSERT is prepared on. end() closes only the statement, so this
	 * connection is never closed here.
	 */
	protected final DatabaseConnection connection;

	protected SSContext ssContext;
	protected TableDescriptor table;
	protected final List<FieldDescriptor> fields = new ArrayList<>();
	protected int count;

	private PreparedStatement statement;

	public BatchInsertEngine(AbstractConnectionManager connectionManager, DatabaseConnection connection) {
		this.connectionManager = connectionManager;
		this.connection = connection;
	}

	/**
	 * Starts inserting into the columns of the fields of the table.
	 */
	public void begin(SSContext ssContext, TableDescriptor table, List<FieldDescriptor> fields) throws SQLException, IOException {
		this.ssContext = ssContext;
		this.table = table;
		// The caller's list is copied, so later changes to it cannot shift the columns of the
		// prepared statement.
		this.fields.clear();
		this.fields.addAll(fields);
		this.count = 0;
		prepare();
	}

	/** Adds one row; values[i] is the value of the i-th field. */
	public void add(Object[] values) throws SQLException, IOException {
		// values must have at least fields.size() entries. Extra entries are ignored, and fewer
		// throw ArrayIndexOutOfBoundsException. Parameters are numbered from 1, hence i + 1.
		for (int i = 0; i < fields.size(); i++) {
			AbstractConnectionManager.bind(statement, i + 1, fields.get(i), values[i]);
		}
		statement.executeUpdate(ssContext);
		count++;
	}

	/** Finishes the insert; returns the number of rows inserted. */
	public int end() throws SQLException, IOException {
		try {
			finish();
		} finally {
			// The table is dropped even when finish() fails. count is kept for the return value.
			table = null;
		}
		return count;
	}

	protected void prepare() throws SQLException, IOException {
		StringBuilder sql = new StringBuilder("insert into ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" (").append(columnList()).append(") values (");
		// One placeholder per field; for example, three fields give "?,?,?".
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(')');
		statement = connection.prepareStatement("BatchInsertEngine", sql.toString());
	}

	protected void finish() throws SQLException, IOException {
		if (statement != null) {
			try {
				statement.close();
			} finally {
				// Cleared even when close() throws, so a second end() does not close the statement
				// again.
				statement = null;
			}
		}
	}

	protected String columnList() {
		StringBuilder out = new StringBuilder();
		for (FieldDescriptor field : fields) {
			if (out.length() != 0) {
				out.append(',');
			}
			out.append(field.getRawName());
		}
		return out.toString();
	}
}
