/*
 * Inserts rows into a PostgreSQL table by writing them as COPY text-format lines into a buffer and
 * passing them to the CopyManager, instead of running a prepared INSERT. The base begin() calls
 * prepare() here, which builds the COPY command and empties the buffer. Each add() appends one
 * tab-separated, newline-ended line and sends a portion once the buffer is large enough. The base
 * end() calls finish(), which sends the remaining rows.
 */
package inform.agent.db;

import inform.adt.DateTime;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.types.SqlDataType;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.postgresql.copy.CopyManager;

/**
 * Пакетная вставка в PostgreSQL командой COPY ... FROM STDIN в текстовом формате: строки
 * копятся в буфере и передаются серверу порциями.
 */
public class BatchInsertEnginePGSQL extends BatchInsertEngine {

	/** A portion is sent when the buffer grows past this many characters. */
	private static final int PORTION_SIZE = 1 << 20;

	private final CopyManager copyManager;
	private final StringBuilder buffer = new StringBuilder();
	/**
	 * The same command is used for every portion, so each send is a separate COPY of the same
	 * columns.
	 */
	private String copySql;

	public BatchInsertEnginePGSQL(AbstractConnectionManager connectionManager, DatabaseConnection connection, CopyManager copyManager) {
		super(connectionManager, connection);
		this.copyManager = copyManager;
	}

	@Override
	protected void prepare() {
		StringBuilder sql = new StringBuilder("COPY ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" (").append(columnList()).append(") FROM STDIN");
		copySql = sql.toString();
		buffer.setLength(0);
	}

	@Override
	public void add(Object[] values) throws SQLException, IOException {
		for (int i = 0; i < fields.size(); i++) {
			if (i != 0) {
				buffer.append('\t');
			}
			appendValue(fields.get(i), values[i]);
		}
		buffer.append('\n');
		count++;
		// With PORTION_SIZE 1048576, a row that brings the buffer to that length or more triggers
		// a send, so one portion can be larger by up to one row.
		if (buffer.length() >= PORTION_SIZE) {
			send();
		}
	}

	@Override
	protected void finish() throws SQLException, IOException {
		// With an empty buffer send does nothing, so an end() with no rows runs no COPY.
		send();
	}

	private void send() throws SQLException, IOException {
		if (buffer.length() == 0) {
			return;
		}
		copyManager.copyIn(copySql, new StringReader(buffer.toString()));
		// The buffer is cleared only after copyIn returns, so if copyIn fails the portion stays in
		// the buffer.
		buffer.setLength(0);
	}

	private void appendValue(FieldDescriptor field, Object value) {
		if (value == null) {
			// \N is the COPY text-format null marker.
			buffer.append("\\N");
			return;
		}
		SqlDataType type = field.getType().toSqlDataType();
		switch (type) {
			case DATE_TIME:
			case TIMESTAMP:
				appendText(new Timestamp(DateTime.toUnixTime(((Number) value).doubleValue())).toString());
				break;
			case BOOLEAN:
				if (value instanceof Boolean) {
					buffer.append((Boolean) value ? 't' : 'f');
				} else {
					// Any nonzero number is true: 0.5 gives 't' and 0 gives 'f'.
					buffer.append(((Number) value).doubleValue() != 0 ? 't' : 'f');
				}
				break;
			case INTEGER:
				// intValue drops the fraction: 3.7 gives 3.
				buffer.append(((Number) value).intValue());
				break;
			default:
				if (value instanceof byte[]) {
					// bytea hex form; its backslash is escaped for the text format
					buffer.append("\\\\x");
					for (byte b : (byte[]) value) {
						// Masking with 0xF makes negative bytes work: -1 gives "ff".
						buffer.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
					}
				} else if (value instanceof Double || value instanceof Float) {
					// toPlainString avoids exponent form: 1.0E-5 is written as 0.00001.
					buffer.append(BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString());
				} else {
					appendText(value.toString());
				}
		}
	}

	/** Text with the characters special to the COPY text format escaped. */
	private void appendText(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\':
					buffer.append("\\\\");
					break;
				case '\n':
					buffer.append("\\n");
					break;
				case '\r':
					buffer.append("\\r");
					break;
				case '\t':
					buffer.append("\\t");
					break;
				default:
					buffer.append(c);
			}
		}
	}
}
