package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.CallableStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.db.utils.PackedRowContent;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the requests that run queries in a data database and answer with the values they get.
 * <p>
 * A single value (writeParamValue) is one tag, as the values of stored procedure parameters come
 * in ExecuteStoredProcedure: 10 NULL, 11 integer (booleans as 0/1), 12 double, 13 date, 14 string,
 * 15 raw (blob content, geometry in its tagged form).
 * <p>
 * Rows (writeResultSet) go as GetTableRecordsRef sends the records of a table: 38 when the rows
 * have no record ids of a table, 39 blob receiving mode (0, the content), 27 the columns
 * (per column 1 id, 2 DataType id, 3 name), then per row 21, 1 record id and 2 the values packed
 * by PackedRowContent.
 */
public abstract class AbstractDataRequest extends Request {

	/**
	 * These are the single-value tags. TAG_VALUE_TABLE may follow any of them.
	 */
	private static final int TAG_VALUE_NULL = 10;
	private static final int TAG_VALUE_INT = 11;
	private static final int TAG_VALUE_DOUBLE = 12;
	private static final int TAG_VALUE_DATETIME = 13;
	private static final int TAG_VALUE_STRING = 14;
	private static final int TAG_VALUE_RAW = 15;
	private static final int TAG_VALUE_TABLE = 5;

	private static final int TAG_ROW = 21;
	private static final int TAG_ROW_ID = 1;
	private static final int TAG_ROW_CONTENT = 2;
	private static final int TAG_COLUMNS = 27;
	private static final int TAG_NO_RECORD_ID = 38;
	private static final int TAG_BLOB_RECEIVING = 39;

	private static final int TAG_COLUMN_ID = 1;
	private static final int TAG_COLUMN_TYPE = 2;
	private static final int TAG_COLUMN_LABEL = 3;

	private static final int BLOB_RECEIVING_CONTENT = 0;
	private static final int GEO_FORMAT_TAGGED = 0;

	protected AbstractDataRequest(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	/**
	 * Writes the out value at idx of the executed statement, read as type. tableId is the table
	 * the value belongs to (the directory of a reference), sent after the value when not 0.
	 */
	protected void writeParamValue(TaggedWriter out, CallableStatement statement, int idx, DataType type, double tableId) throws IOException, SQLException {
		switch (type) {
		case BOOLEAN: {
			boolean v = statement.getBoolean(idx);
			// wasNull is asked after the getter, as JDBC requires; a NULL would otherwise go out
			// as false.
			if (statement.wasNull()) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				out.putInt32(TAG_VALUE_INT, v ? 1 : 0);
			}
			break;
		}
		case INTEGER: {
			int v = statement.getInt(idx);
			if (statement.wasNull()) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				out.putInt32(TAG_VALUE_INT, v);
			}
			break;
		}
		case PRIMARY_KEY:
		case FLOAT:
		case INTERVAL:
		case DIRECTORY:
		case METATREE_NODE: {
			double v = statement.getDouble(idx);
			if (statement.wasNull()) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				out.putDouble(TAG_VALUE_DOUBLE, v);
			}
			break;
		}
		case DATE_TIME: {
			double v = statement.getDateTime(idx);
			if (statement.wasNull()) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				out.putDouble(TAG_VALUE_DATETIME, v);
			}
			break;
		}
		case BLOB: {
			byte[] v = statement.getBlobBytes(idx);
			// Blob and geometry NULLs are seen as a null result, not through wasNull.
			if (v == null) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				out.putRaw(TAG_VALUE_RAW, v);
			}
			break;
		}
		case GEOMETRY: {
			Geometry v = statement.getGeometry(idx);
			if (v == null) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				// The geometry is written into its own buffer and flushed, then sent whole as one
				// raw tag.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter writer = new TaggedWriter(data);
				v.serialize(writer);
				writer.flush();
				out.putRaw(TAG_VALUE_RAW, data);
			}
			break;
		}
		default: {
			// STRING, UNICODE, BIG_NUMBER, FILE and untyped values go as text.
			String v = statement.getString(idx);
			if (v == null) {
				out.putEmpty(TAG_VALUE_NULL);
			}else {
				out.putString(TAG_VALUE_STRING, v);
			}
			break;
		}
		}
		// tableId 0 means no table, and then no table tag follows.
		if (tableId != 0.0D) {
			out.putDouble(TAG_VALUE_TABLE, tableId);
		}
	}

	/**
	 * Writes the columns and all rows of rs; returns the number of rows. tableId is the table whose
	 * records the rows are, 0 for rows of any query: its fields describe the columns of their
	 * names, and its record id column gives the record ids (otherwise virtual ids are made).
	 * Geometry columns are left out for clients that take no geometries.
	 */
	protected int writeResultSet(TaggedWriter out, ResultSet rs, double tableId) throws IOException, SQLException {
		TableDescriptor table = tableId != 0.0D ? TableDescriptor.get(tableId) : null;
		FieldDescriptor recordIdField = table != null ? table.getRecordIdField() : null;
		// Geometry columns are sent only when isClientLevel(3) holds; with no client they are
		// always left out.
		boolean geometryClient = client() != null && client().isClientLevel(3);
		ResultSetMetaData md = rs.getMetaData();
		List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
		// The map is sized for every column, but only its first fields.size() entries are used.
		// Columns A, GEOM, B for a client without geometry give fields A, B and a map of [1, 3,
		// 0].
		int[] columnsMap = new int[md.getColumnCount()];
		int recordIdColumn = 0;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i);
			// Only a numeric record id field counts. Its label is matched case-insensitively, the
			// first match wins, and the column is still sent as a field too.
			if (recordIdColumn == 0 && recordIdField != null && recordIdField.getType().isNumeric() && recordIdField.getRawName().equalsIgnoreCase(label)) {
				recordIdColumn = i;
			}
			FieldDescriptor field = table != null ? table.getField(label) : null;
			// Unknown labels and abstract fields get a descriptor of their own, with the column
			// index as its id and the type from the metadata.
			if (field == null || field.isAbstract()) {
				field = new FieldDescriptor(null, i, label, columnType(md, i), 0, true);
			}
			if (!geometryClient && field.getType() == DataType.GEOMETRY) {
				continue;
			}
			columnsMap[fields.size()] = i;
			fields.add(field);
		}

		// TAG_NO_RECORD_ID goes before the columns, so the reader knows in advance that the row
		// ids are virtual.
		if (recordIdColumn == 0) {
			out.putEmpty(TAG_NO_RECORD_ID);
		}
		out.putInt32(TAG_BLOB_RECEIVING, BLOB_RECEIVING_CONTENT);
		// One buffer serves the columns and then every row; putRaw sends its content before the
		// buffer is reset again.
		ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
		TaggedWriter columns = new TaggedWriter(data);
		for (int i = 0; i < fields.size(); i++) {
			columns.putInt32(TAG_COLUMN_ID, fields.get(i).getId());
			columns.putInt32(TAG_COLUMN_TYPE, fields.get(i).getType().toInt());
			columns.putString(TAG_COLUMN_LABEL, fields.get(i).getRawName());
		}
		columns.flush();
		out.putRaw(TAG_COLUMNS, data);

		PackedRowContent content = new PackedRowContent(BLOB_RECEIVING_CONTENT, GEO_FORMAT_TAGGED, geometryClient);
		int recordCount = 0;
		while (rs.next()) {
			idle();
			// Without a record id column, every row gets a new virtual id.
			double rowId = recordIdColumn > 0 ? rs.getDouble(recordIdColumn) : Row.generateVirtualRecordId();
			// The reset is required because the buffer still holds the columns or the previous
			// row.
			data.reset();
			content.packRecordContent(rs, fields, columnsMap, tableId, rowId, data);
			out.putEmpty(TAG_ROW);
			out.putDouble(TAG_ROW_ID, rowId);
			out.putRaw(TAG_ROW_CONTENT, data);
			recordCount++;
		}
		return recordCount;
	}

	/**
	 * The field type of a column. OTHER and STRUCT hold geometries only when the column's type is
	 * one (json, uuid and the like are also OTHER); others of them are read as text.
	 */
	private static DataType columnType(ResultSetMetaData md, int column) throws SQLException {
		// A json column reported as OTHER becomes STRING, while a STRUCT whose type name holds
		// GEOMETRY stays a geometry.
		DataType type = DataType.getDataTypeBySqlTypeId(md.getColumnType(column));
		if (type == DataType.GEOMETRY) {
			String typeName = md.getColumnTypeName(column);
			if (typeName == null || !typeName.toUpperCase().contains("GEOMETRY")) {
				return DataType.STRING;
			}
		}
		return type;
	}
}
