/*
 * Reads the tagged request stream into a list of RowChange objects, each holding its Value
 * objects, then checks access and the table. Under one captured ConnectionManager it applies each
 * row with apply(), which builds INSERT, UPDATE or DELETE SQL, binds values through bind() and
 * number(), and records every change in a TableDataAudit. The audit is flushed and the manager
 * committed before the answer lists client and stored ids per row. After the answer, outside a
 * personal session, every row is reported as changed to other clients.
 */
package inform.agent.db.commit;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the rows a client changed into a data table (request 32): appended rows are inserted,
 * modified rows updated and deleted rows deleted by their record id, all in one transaction of
 * the client's connection session, with the changes and the written values in the data change
 * log. The answer gives the record id of every row, a new one for an appended row without id.
 *
 * Request content: the table (TAG_CR_TABLE, the header node by default), the owner node and
 * datasource, then the rows. A row starts with TAG_CR_ROW carrying the modification code
 * (AuditModification: 1 append, 2 modify, 3 delete), followed by its record id and its field
 * values; a value is TAG_CR_FIELD with the field id followed by one value tag.
 */
public class CommitRequest extends Request {

	/**
	 * Request tags; a record id or field tag that comes before any TAG_CR_ROW fails in checkRow.
	 */
	private static final int TAG_CR_RECORD_ID = 1;
	private static final int TAG_CR_FIELD = 3;
	private static final int TAG_CR_TABLE = 5;
	private static final int TAG_CR_ROW = 21;
	private static final int TAG_CR_OWNER = 41;
	private static final int TAG_CR_UID = 42;

	// Value tags, as in the parameters of ExecuteStoredProcedure.
	private static final int TAG_CRV_NULL = 10;
	/**
	 * Value tags; the int, double, date-time and boolean tags all put their value in Value.number.
	 */
	private static final int TAG_CRV_INT = 11;
	private static final int TAG_CRV_DOUBLE = 12;
	private static final int TAG_CRV_DATETIME = 13;
	private static final int TAG_CRV_STRING = 14;
	private static final int TAG_CRV_RAW = 15;
	private static final int TAG_CRV_BOOL = 16;

	// Answer: per row TAG_CRR_ROW, the record id the client sent and the stored record id.
	private static final int TAG_CRR_ROW = 21;
	/**
	 * Answer tags written after each TAG_CRR_ROW marker, in the order of the request's rows.
	 */
	private static final int TAG_CRR_CLIENT_ID = 1;
	private static final int TAG_CRR_RECORD_ID = 4;

	/** Access to the table data, as for reading its records. */
	private static final int DATA_ACCESS_MASK = AccessMask.READ_DATA;

	/**
	 * One field value of a row: tag tells which member holds it, number (booleans as 1 or 0),
	 * string or raw; a field with no value tag keeps TAG_CRV_NULL and is bound and logged as null.
	 */
	private static final class Value {
		final FieldDescriptor field;
		int tag = TAG_CRV_NULL;
		double number;
		String string;
		byte[] raw;

		Value(FieldDescriptor field) {
			this.field = field;
		}
	}

	/**
	 * clientId is what TAG_CR_RECORD_ID gave (0 if absent); recordId is set by apply() and
	 * returned in the answer; values keep request order.
	 */
	private static final class RowChange {
		final AuditModification modification;
		double clientId;
		double recordId;
		final List<Value> values = new ArrayList<Value>();

		RowChange(AuditModification modification) {
			this.modification = modification;
		}
	}

	/**
	 * Starts as the header node id and may be replaced by TAG_CR_TABLE; ownerNodeId and
	 * ownerDatasourceId stay 0 when not sent.
	 */
	private double tableId;
	private double ownerNodeId = 0;
	private int ownerDatasourceId = 0;

	public CommitRequest(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// Refused before the content is read, so nothing is parsed or written.
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}

		tableId = getNodeID();
		TaggedReader in = createRequestContentReader();
		List<RowChange> rows = new ArrayList<RowChange>();
		TableDescriptor td = null;
		RowChange row = null;
		Value value = null;
		// Tags not in the switch are skipped. After each value tag, value is cleared, so a second
		// value tag for one field fails in checkValue.
		while (in.next()) {
			int tag = in.getCurrentTag();
			switch (tag) {
				case TAG_CR_TABLE: {
					double id = in.getDouble();
					// Once a field resolved td from the current tableId, another table would not
					// match those field descriptors, so only the same id is accepted.
					if (td != null && id != tableId) {
						throw new InformException("Неверный формат запроса фиксации: таблица задана после значений полей");
					}
					tableId = id;
					break;
				}
				case TAG_CR_OWNER:
					ownerNodeId = in.getDouble();
					// Also put into ssContext, which every statement and the log writes get.
					ssContext.ownerId = ownerNodeId;
					break;
				case TAG_CR_UID:
					ownerDatasourceId = in.getInt();
					ssContext.uid = ownerDatasourceId;
					break;
				case TAG_CR_ROW: {
					int code = in.getInt();
					// A code AuditModification does not know ends the request with an error.
					AuditModification modification = AuditModification.get(code);
					if (modification == null) {
						throw new InformException("Неизвестный вид изменения записи: " + code);
					}
					row = new RowChange(modification);
					rows.add(row);
					// Cleared so that a value tag following a row tag without its field tag fails.
					value = null;
					break;
				}
				case TAG_CR_RECORD_ID:
					checkRow(row).clientId = in.getDouble();
					break;
				case TAG_CR_FIELD: {
					int fieldId = in.getInt();
					if (td == null) {
						// Resolved lazily at the first field, from tableId as it stands then.
						td = TableDescriptor.get(tableId);
					}
					FieldDescriptor fd = td.getFieldDescriptor(fieldId);
					if (fd == null) {
						throw new InformException(String.format("Поле [ID:%d] не найдено в таблице %s", fieldId, td));
					}
					value = new Value(fd);
					checkRow(row).values.add(value);
					break;
				}
				case TAG_CRV_NULL:
					checkValue(value).tag = TAG_CRV_NULL;
					value = null;
					break;
				case TAG_CRV_INT:
					checkValue(value).number = in.getInt();
					value.tag = TAG_CRV_INT;
					value = null;
					break;
				case TAG_CRV_DOUBLE:
				case TAG_CRV_DATETIME:
					checkValue(value).number = in.getDouble();
					value.tag = tag;
					value = null;
					break;
				case TAG_CRV_STRING:
					checkValue(value).string = in.getString();
					value.tag = TAG_CRV_STRING;
					value = null;
					break;
				case TAG_CRV_RAW:
					checkValue(value).raw = in.getRaw();
					value.tag = TAG_CRV_RAW;
					value = null;
					break;
				case TAG_CRV_BOOL:
					checkValue(value).number = in.getBoolean() ? 1 : 0;
					value.tag = TAG_CRV_BOOL;
					value = null;
					break;
			}
		}

		rqstat.nodeId = tableId;
		rqstat.ownerId = ownerNodeId;
		rqstat.ownerDatasourceId = ownerDatasourceId;

		Node node = getNode(tableId);
		// Checked only after parsing, so a malformed request fails before the access check.
		if (AccessMask.accessDenied(DATA_ACCESS_MASK, security().accessMask(node))) {
			sendError("Недостаточно прав для изменения данных таблицы", NumberConverter.doubleToString(tableId));
			return;
		}
		if (td == null) {
			// A request with no field tags still needs the descriptor here.
			td = TableDescriptor.get(tableId);
		}
		switch (td.getKind()) {
			case VIRTUAL:
			case VIEW:
				sendError("Таблица " + td + " не допускает изменения данных", "");
				return;
			default:
				break;
		}
		// Every statement and log row keys on this field, so a table without a stored one cannot
		// be written.
		FieldDescriptor recordIdField = td.getRecordIdField();
		if (recordIdField == null || recordIdField.isVirtual()) {
			sendError("Таблица " + td + " не имеет поля идентификатора записи", "");
			return;
		}

		boolean personal;
		// Released in the finally below whatever happens; personal is read first because the
		// rollback and the notifications depend on it.
		ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:CommitRequest");
		try {
			personal = connectionManager.isPersonalSession();
			DatabaseConnection connection = connectionManager.getConnection(td.getDbId(), "rq:CommitRequest");
			try {
				// The two zeros are the replication node and replica, marking the changes as
				// local.
				TableDataAudit audit = new TableDataAudit(ssContext, connection, getUserID(), getEffectiveUserID(), 0, 0, getSessionID());
				audit.setOwnerId(ownerNodeId);
				for (RowChange r : rows) {
					idle();
					apply(connection, td, recordIdField, audit, r);
				}
				// The log is written on the same connection, so it is committed with the data.
				audit.flush();
				// Reached only when every row and the log were written; any failure goes to the
				// catch instead.
				connectionManager.commit();
			} catch (Throwable ex) {
				// Outside a personal session nothing of a failed commit may stay.
				if (!personal) {
					try {
						connection.rollback();
					} catch (Throwable e) {
						Core.logger.error(null, e);
					}
				}
				// Rethrown with the request number and table id so the log shows which commit
				// failed.
				throw InformException.detail(ex, "rq: 32 t: " + NumberConverter.doubleToString(tableId));
			}
		} finally {
			connectionManager.release();
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		for (RowChange r : rows) {
			out.putEmpty(TAG_CRR_ROW);
			out.putDouble(TAG_CRR_CLIENT_ID, r.clientId);
			out.putDouble(TAG_CRR_RECORD_ID, r.recordId);
		}
		out.flush();
		sendResult(result.internalBuffer(), result.size());

		// Other clients are told about the committed rows; changes of a personal session are not
		// committed yet.
		if (!personal) {
			// A failed notification is logged and does not stop the others.
			for (RowChange r : rows) {
				try {
					Core.notifyRecordChanged(td.getNodeId(), r.recordId);
				} catch (Throwable e) {
					Core.logger.error(null, e);
				}
			}
		}
	}

	private static RowChange checkRow(RowChange row) {
		if (row == null) {
			throw new InformException("Неверный формат запроса фиксации: данные вне записи");
		}
		return row;
	}

	private static Value checkValue(Value value) {
		if (value == null) {
			throw new InformException("Неверный формат запроса фиксации: значение без поля");
		}
		return value;
	}

	/**
	 * Virtual and abstract fields are left out of the SQL and of the logged values.
	 */
	private static boolean isStored(FieldDescriptor fd) {
		return !fd.isVirtual() && !fd.isAbstract();
	}

	/**
	 * Matches by descriptor identity; if a row repeats a field, the first value is taken.
	 */
	private static Value findValue(RowChange r, FieldDescriptor fd) {
		for (Value v : r.values) {
			if (v.field == fd) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Writes one row. The record id is the value of the record id field when the row gives it,
	 * otherwise the id the client sent; an appended row without either gets a new id.
	 */
	private void apply(DatabaseConnection connection, TableDescriptor td, FieldDescriptor recordIdField,
			TableDataAudit audit, RowChange r) throws Exception {
		boolean numericId = recordIdField.getType().isNumeric();
		Value idValue = findValue(r, recordIdField);
		// Example: a numeric id field given 17 makes recordId 17; given null or absent, recordId
		// is clientId.
		if (idValue != null && numericId && idValue.tag != TAG_CRV_NULL) {
			r.recordId = idValue.number;
		} else {
			r.recordId = r.clientId;
		}
		// Example: an append with clientId 0 and no id value gets Core.generateId(); if the row
		// had a null id value, that value takes the new id so the insert binds it.
		if (r.modification == AuditModification.APPEND && r.recordId == 0 && (idValue == null || idValue.tag == TAG_CRV_NULL)) {
			if (!numericId) {
				throw new InformException("Не задан идентификатор добавляемой записи таблицы " + td);
			}
			r.recordId = Core.generateId();
			if (idValue != null) {
				idValue.number = r.recordId;
				idValue.tag = TAG_CRV_DOUBLE;
			}
		}
		// A non-numeric id cannot come from the double clientId, so modify and delete need it
		// among the values.
		if (!numericId && r.modification != AuditModification.APPEND && idValue == null) {
			throw new InformException("Не задан идентификатор изменяемой записи таблицы " + td);
		}

		StringBuilder table = new StringBuilder();
		connection.getDescriptor().appendTableRawName(td.getRawName(), table);
		StringBuilder sql = new StringBuilder();
		List<Value> params = new ArrayList<Value>();
		switch (r.modification) {
			case APPEND: {
				// Example: values A, B without the id field give "insert into T ( ID,A,B) values (
				// ?,?,?)", with the id column first.
				sql.append("insert into ").append(table).append(" (");
				StringBuilder marks = new StringBuilder();
				char comma = ' ';
				if (idValue == null) {
					sql.append(comma).append(recordIdField.getRawName());
					marks.append(comma).append('?');
					comma = ',';
				}
				for (Value v : r.values) {
					if (!isStored(v.field)) {
						continue;
					}
					sql.append(comma).append(v.field.getRawName());
					marks.append(comma).append('?');
					params.add(v);
					comma = ',';
				}
				sql.append(") values (").append(marks).append(')');
				break;
			}
			case MODIFY: {
				sql.append("update ").append(table).append(" set");
				char comma = ' ';
				for (Value v : r.values) {
					// The id field only selects the row in the where clause and is never set.
					if (!isStored(v.field) || v.field == recordIdField) {
						continue;
					}
					sql.append(comma).append(v.field.getRawName()).append("=?");
					params.add(v);
					comma = ',';
				}
				// A row without changed values needs no update, but is still logged.
				if (params.isEmpty()) {
					sql.setLength(0);
				} else {
					sql.append(" where ").append(recordIdField.getRawName()).append("=?");
				}
				break;
			}
			case DELETE:
				sql.append("delete from ").append(table).append(" where ").append(recordIdField.getRawName()).append("=?");
				break;
		}

		// An update with no stored fields has an empty sql and runs no statement.
		if (sql.length() > 0) {
			PreparedStatement statement = connection.prepareStatement("rq:CommitRequest", sql.toString());
			try {
				// Binding follows the SQL order: the id column of an insert, then params, then the
				// id of the where clause.
				int i = 0;
				if (r.modification == AuditModification.APPEND && idValue == null) {
					statement.setDouble(++i, r.recordId);
				}
				for (Value v : params) {
					bind(statement, ++i, v);
				}
				if (r.modification != AuditModification.APPEND) {
					// A string id field is bound by its type through bind(); otherwise recordId is
					// bound as a double.
					if (idValue != null) {
						bind(statement, ++i, idValue);
					} else {
						statement.setDouble(++i, r.recordId);
					}
				}
				statement.executeUpdate(ssContext);
			} finally {
				statement.close();
			}
		}

		// Deletes log no values; an appended row whose id came from clientId or generation logs
		// that id as its id field.
		if (r.modification != AuditModification.DELETE) {
			AuditInfo info = new AuditInfo(audit, td, r.recordId, r.modification);
			if (r.modification == AuditModification.APPEND && idValue == null) {
				info.setField(recordIdField).setNumber(r.recordId);
			}
			for (Value v : r.values) {
				if (!isStored(v.field)) {
					continue;
				}
				AuditInfo.Value av = info.setField(v.field);
				switch (v.tag) {
					case TAG_CRV_NULL:
						av.setNull();
						break;
					case TAG_CRV_STRING:
						av.setString(v.string);
						break;
					case TAG_CRV_RAW:
						av.setBlob(v.raw);
						break;
					// Integer, double, date-time and boolean values all land here, from
					// Value.number.
					default:
						av.setNumber(v.number);
						break;
				}
			}
		}
		// Registered for every row, deletes and empty updates included; TableDataAudit decides if
		// the table is logged.
		audit.registrateModification(td, r.recordId, r.modification);
	}

	/**
	 * Binds a value by the type of its field; numbers, strings and raw data are converted where
	 * the field type asks for it.
	 */
	private static void bind(PreparedStatement statement, int index, Value v) throws SQLException {
		FieldDescriptor fd = v.field;
		DataType type = fd.getType();
		if (v.tag == TAG_CRV_NULL) {
			// Null is bound with the SQL type of the field, whatever the type switch below would
			// do.
			statement.setNull(index, type.toSqlDataType());
			return;
		}
		switch (type) {
			case BOOLEAN:
				// A string counts as true only for "true" in any letter case; a number for any
				// non-zero value.
				statement.setBoolean(index, v.tag == TAG_CRV_STRING ? Boolean.parseBoolean(v.string) : v.number != 0);
				break;
			case INTEGER:
				// The cast truncates: 3.9 binds as 3.
				statement.setInt(index, (int) number(v));
				break;
			case DATE_TIME:
				statement.setDateTime(index, number(v));
				break;
			case STRING:
			case UNICODE:
			case FILE:
			case BIG_NUMBER:
				if (v.tag == TAG_CRV_STRING) {
					statement.setString(index, v.string);
				} else if (v.tag == TAG_CRV_RAW) {
					// Raw data is read as UTF-8 text; a number is formatted by NumberConverter.
					statement.setString(index, new String(v.raw, StandardCharsets.UTF_8));
				} else {
					statement.setString(index, NumberConverter.doubleToString(v.number));
				}
				break;
			case BLOB:
				// Only raw data or a string, as UTF-8 bytes, fits a blob; numbers are refused.
				if (v.tag == TAG_CRV_RAW) {
					statement.setBlob(index, v.raw);
				} else if (v.tag == TAG_CRV_STRING) {
					statement.setBlob(index, v.string.getBytes(StandardCharsets.UTF_8));
				} else {
					throw new InformException("Неверное значение поля " + fd.getCaption() + ": ожидаются двоичные данные");
				}
				break;
			case GEOMETRY:
				// the tagged form in which the record reads hand the value out
				if (v.tag != TAG_CRV_RAW) {
					throw new InformException("Неверное значение поля " + fd.getCaption() + ": ожидается геометрия");
				}
				try {
					statement.setGeometry(index, Geometry.deserialize(new TaggedReader(v.raw)));
				} catch (IOException e) {
					throw InformException.wrap(e);
				}
				break;
			default:
				// Types not listed above take the value as a double.
				statement.setDouble(index, number(v));
				break;
		}
	}

	private static double number(Value v) {
		if (v.tag == TAG_CRV_STRING) {
			try {
				// Example: " 3,5 " trims to "3,5", becomes "3.5" and parses as 3.5.
				return Double.parseDouble(v.string.trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				throw new InformException("Неверное числовое значение поля " + v.field.getCaption() + ": " + v.string);
			}
		}
		if (v.tag == TAG_CRV_RAW) {
			throw new InformException("Неверное значение поля " + v.field.getCaption() + ": ожидается число");
		}
		return v.number;
	}

	@Override
	public void contextMessage(LogContext.Builder out) {
		super.contextMessage(out);
		// Ids are written as longs, dropping any fraction.
		out.append("t", (long) tableId);
		if (ownerNodeId != 0) out.append("o", (long) ownerNodeId);
		if (ownerDatasourceId != 0) out.append("uid", ownerDatasourceId);
	}
}
