/*
 * Moves table records between the database and tagged streams in both directions. replicate and
 * download select rows with SQL from selectSql and turn each row into a record through
 * writeRecord. replicate can narrow the rows by data filters (filterRecords). For a data slice it
 * also narrows them to the records that readChanges finds in the audit change log of the period.
 * Uploads run in order: beginUpload, then processUpload or processUploadTag for each tag, then
 * closeUpload; an Upload carries the open record between tags and hands finished records and
 * deletions to a DataReplicationApplyEngine. Every row loop calls idle, which goes to the set
 * Idler or else to the host.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.Geometry;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the records of tables as tagged streams: in a replica between
 * TAG_REPLICA_BEGIN_TABLE and TAG_REPLICA_END_TABLE, in a node export (DownloadTableData) and in a
 * node upload (UploadNode). A record is TAG_REC_ID (record id), then per field TAG_REC_FIELD (field
 * id) followed by one value tag, then TAG_REC_END; a deleted record is TAG_REC_DELETED (record id).
 */
public class TableDataIO {
	/**
	 * Record framing: TAG_REC_ID opens a record that only TAG_REC_END closes, while
	 * TAG_REC_DELETED stands alone and carries no fields.
	 */
	public static final int TAG_REC_ID = 1;
	public static final int TAG_REC_DELETED = 2;
	public static final int TAG_REC_FIELD = 3;
	public static final int TAG_REC_END = 4;

	// Value tags, as in CommitRequest.
	public static final int TAG_VAL_NULL = 10;
	public static final int TAG_VAL_INT = 11;
	public static final int TAG_VAL_DOUBLE = 12;
	public static final int TAG_VAL_DATETIME = 13;
	public static final int TAG_VAL_STRING = 14;
	public static final int TAG_VAL_RAW = 15;
	/**
	 * On upload, TAG_VAL_BOOL is turned back into the number 1 or 0.
	 */
	public static final int TAG_VAL_BOOL = 16;

	/**
	 * Called once per row or tag in the long loops; when set, it takes the place of the host's
	 * idle.
	 */
	public interface Idler {
		void idle();
	}

	/**
	 * A table whose data a replication takes: its data filters, its fields (null - all) and
	 * whether only the changes of the period are taken.
	 */
	public static class ReplicationItem {
		public double tableId;
		public double includeFilter;
		public double excludeFilter;
		/**
		 * Ids of the fields to send; null or empty means every stored field.
		 */
		public IntegerSet fieldFilter;
		/**
		 * When true, only records logged as changed in the period are read, each by its id;
		 * otherwise the whole table is read.
		 */
		public boolean useDataSlice;

		/**
		 * Items match by table and by both data filters only; fieldFilter and useDataSlice take no
		 * part in the comparison.
		 */
		public boolean isEqual(ReplicationItem item) {
			return tableId == item.tableId && includeFilter == item.includeFilter && excludeFilter == item.excludeFilter;
		}
	}

	/**
	 * Counts for one table: modified for records written with values, deleted for deletion marks.
	 */
	public static class RowStats {
		public int modified = 0;
		public int deleted = 0;
	}

	/**
	 * State of an upload of records: the table, the fields taken (empty - all) and the record being
	 * read.
	 */
	public static class Upload {
		public DataReplicationApplyEngine applyEngine;
		public double tableId;
		public UploadParams params;
		public TableDescriptor tableInfo;
		/**
		 * EMPTY, like null passed to beginUpload, takes every field of the table.
		 */
		public IntegerSet fields = IntegerSet.EMPTY;
		public String detailing;

		/**
		 * These are kept between calls of processUploadTag: the open record's id, whether a
		 * TAG_REC_ID was seen without its TAG_REC_END yet, the field for the next value tag, and
		 * the values gathered so far.
		 */
		private double recordId = 0;
		private boolean inRecord = false;
		private FieldDescriptor field = null;
		private final ArrayList<DataReplicationApplyEngine.Value> values = new ArrayList<>();

		/**
		 * Records are applied only to a real table; for any other table the stream is still read,
		 * but its records and deletions are dropped.
		 */
		public boolean isRealCurrentTable() {
			return tableInfo != null && tableInfo.isRealTable();
		}
	}

	public TableDataIO(SSContext ssContext, ServerSideHost host) {
		// With no context given, the host's context is taken; with neither, it stays null.
		this.ssContext = (ssContext == null && host != null) ? host.getSSContext() : ssContext;
		this.host = host;
	}

	public void setIdler(Idler idler) {
		this.idler = idler;
	}

	private void idle() {
		if (idler != null) idler.idle();
		else if (host != null) host.idle();
	}

	// ---------------------------------------------------------------------------------------
	// Reading
	// ---------------------------------------------------------------------------------------

	/**
	 * Writes the data of a table into a replica: all its records, or those changed in the period of
	 * the change log (changes that came from the back receiver are left out), limited by the data
	 * filters of the item.
	 */
	RowStats replicate(ReplicationItem item, Replication.DataParam param, AbstractConnectionManager connectionManager, TaggedWriter out) throws Exception {
		// A table without a record id field stops the run here, before any connection is taken.
		TableDescriptor table = TableDescriptor.get(item.tableId);
		FieldDescriptor idField = validRecordIdField(table);
		ArrayList<FieldDescriptor> fields = selectFields(table, item.fieldFilter);
		// The connection comes from the manager and is not closed here, unlike in download.
		DatabaseConnection connection = connectionManager.getConnection(table.getDbId(), "TableDataIO.replicate");
		// A zero filter id means no filter. Both sets are loaded in full before any row is read,
		// and a row is kept when it is in include (if there is one) and not in exclude.
		DoubleSet include = item.includeFilter != 0.0 ? filterRecords(table, item.includeFilter, param.constants, connection) : null;
		DoubleSet exclude = item.excludeFilter != 0.0 ? filterRecords(table, item.excludeFilter, param.constants, connection) : null;
		RowStats stats = new RowStats();
		out.putDouble(ReplTags.TAG_REPLICA_BEGIN_TABLE, item.tableId);
		// The field filter goes out as a little-endian double array right after the table begin
		// tag; a null or empty filter writes nothing.
		if (item.fieldFilter != null && !item.fieldFilter.empty()) {
			int[] ids = item.fieldFilter.toArray();
			double[] list = new double[ids.length];
			for (int i = 0; i < ids.length; i++) list[i] = ids[i];
			out.putRaw(ReplTags.TAG_REPLICA_FIELD_FILTER, LittleEndian.doubleArrayToBinary(list));
		}
		// Full read: one query over the whole table, with the filters applied in memory for each
		// row.
		if (!item.useDataSlice) {
			PreparedStatement statement = connection.prepareStatement("TableDataIO.replicate", selectSql(connection, table, idField, fields, false));
			try {
				ResultSet resultSet = statement.executeQuery(ssContext);
				try {
					while (resultSet.next()) {
						idle();
						double id = resultSet.getDouble(1);
						if ((include != null && !include.contains(id)) || (exclude != null && exclude.contains(id))) continue;
						writeRecord(out, id, fields, null, resultSet);
						stats.modified++;
						// notifyReady follows every complete record, and again follows the table
						// end tag.
						out.notifyReady();
					}
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
		} else {
			// Slice: one entry for each record changed in the period, each read by id through one
			// where-clause statement that is prepared once and reused.
			DoubleHash<Change> changes = readChanges(table, param, connection);
			PreparedStatement statement = connection.prepareStatement("TableDataIO.replicate", selectSql(connection, table, idField, fields, true));
			try {
				for (Change change : changes) {
					idle();
					// Deletions skip the include test: the filter query reads only the current
					// rows, so a deleted record is never in the include set and would always be
					// dropped. The exclude test still applies to deletions.
					if ((include != null && change.modification != AuditModification.DELETE && !include.contains(change.recordId))
							|| (exclude != null && exclude.contains(change.recordId)))
						continue;
					boolean written = false;
					if (change.modification != AuditModification.DELETE) {
						statement.setDouble(1, change.recordId);
						ResultSet resultSet = statement.executeQuery(ssContext);
						try {
							if (resultSet.next()) {
								// With useFieldChanges only the logged changed fields go out;
								// change.fields stays null for appended records, so those are sent
								// whole.
								writeRecord(out, change.recordId, fields, param.useFieldChanges ? change.fields : null, resultSet);
								stats.modified++;
								written = true;
							}
						} finally {
							resultSet.close();
						}
					}
					// A record that is not there any more goes out as deleted.
					if (!written) {
						// This also covers a record edited in the period and deleted after it: the
						// row is gone, so a deletion mark is sent instead.
						out.putDouble(TAG_REC_DELETED, change.recordId);
						stats.deleted++;
					}
					out.notifyReady();
				}
			} finally {
				statement.close();
			}
		}
		out.putEmpty(ReplTags.TAG_REPLICA_END_TABLE);
		out.notifyReady();
		return stats;
	}

	/**
	 * Writes all records of a table for a node export; the user needs access to the table data.
	 */
	public RowStats download(double tableId, DownloadParams params, TaggedWriter out) throws Exception {
		// The access check runs only with a host; the node name is added as detail to the error.
		if (host != null && AccessMask.accessDenied(AccessMask.READ_DATA, host.security().accessMask(MtdEngine.getValidNode(tableId)))) {
			throw new InformException("Недостаточно прав для чтения данных таблицы").detail(MtdEngine.tryGetNodeName(tableId));
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		// A table that is not real yields null, not empty stats.
		if (!table.isRealTable()) return null;
		FieldDescriptor idField = validRecordIdField(table);
		// An empty field set in the params means all fields, so it is passed on as null.
		ArrayList<FieldDescriptor> fields = selectFields(table, params.getFields().empty() ? null : params.getFields());
		RowStats stats = new RowStats();
		DatabaseConnection connection = table.getDatabaseDescriptor().connect(host, "TableDataIO.download");
		try {
			// The connection is opened here, marked read-only, committed after the read and closed
			// in every case.
			connection.markAsReadonly();
			PreparedStatement statement = connection.prepareStatement("TableDataIO.download", selectSql(connection, table, idField, fields, false));
			try {
				ResultSet resultSet = statement.executeQuery(ssContext);
				try {
					while (resultSet.next()) {
						idle();
						writeRecord(out, resultSet.getDouble(1), fields, null, resultSet);
						stats.modified++;
						out.notifyReady();
					}
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
			connection.commit();
		} finally {
			connection.close();
		}
		return stats;
	}

	/**
	 * Every read needs this field: it is column 1 of each select and the key of both the filter
	 * sets and the changes.
	 */
	private static FieldDescriptor validRecordIdField(TableDescriptor table) {
		FieldDescriptor idField = table.getRecordIdField();
		if (idField == null) {
			throw new InformException("Таблица " + table + " не имеет поля идентификатора записи");
		}
		return idField;
	}

	/**
	 * Stored fields of the table other than the record id, limited to the filter when there is one.
	 */
	private static ArrayList<FieldDescriptor> selectFields(TableDescriptor table, IntegerSet filter) {
		ArrayList<FieldDescriptor> fields = new ArrayList<>();
		for (FieldDescriptor field : table.getFields()) {
			// The record id is already column 1, so it is left out here; abstract fields and
			// fields of type NONE or VARIANT are never selected.
			if (field.isAbstract() || field == table.getRecordIdField()) continue;
			switch (field.getType()) {
				case NONE:
				case VARIANT:
					continue;
				default:
					break;
			}
			// Example: filter {3,7} on fields 3, 5 and 7 keeps 3 and 7; an empty filter keeps all
			// three.
			if (filter != null && !filter.empty() && !filter.contains(field.getId())) continue;
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Builds "select ID,F1,F2 from T" with raw names, plus " where ID=?" when byId; the column
	 * order matches fields, which writeRecord relies on.
	 */
	private static String selectSql(DatabaseConnection connection, TableDescriptor table, FieldDescriptor idField, ArrayList<FieldDescriptor> fields, boolean byId) {
		StringBuilder sql = new StringBuilder("select ").append(idField.getRawName());
		for (FieldDescriptor field : fields) sql.append(',').append(field.getRawName());
		sql.append(" from ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		if (byId) sql.append(" where ").append(idField.getRawName()).append("=?");
		return sql.toString();
	}

	/**
	 * One record; columns follow the record id in the order of fields. With a set of changed
	 * fields only those are written.
	 */
	private static void writeRecord(TaggedWriter out, double recordId, ArrayList<FieldDescriptor> fields, IntegerSet changed, ResultSet resultSet) throws IOException, SQLException {
		out.putDouble(TAG_REC_ID, recordId);
		// column starts at 1 for the id and is raised before the changed test, so a skipped field
		// does not shift the later ones. Example: for fields A, B and C with changed {C}, C is
		// read from column 4.
		int column = 1;
		for (FieldDescriptor field : fields) {
			column++;
			if (changed != null && !changed.contains(field.getId())) continue;
			out.putInt32(TAG_REC_FIELD, field.getId());
			// NULL is detected with wasNull for primitive getters and by a null result for
			// objects; either way TAG_VAL_NULL follows the field tag in place of a value.
			switch (field.getType()) {
				case INTEGER: {
					int value = resultSet.getInt(column);
					if (resultSet.wasNull()) out.putEmpty(TAG_VAL_NULL);
					else out.putInt32(TAG_VAL_INT, value);
					break;
				}
				case DATE_TIME: {
					double value = resultSet.getDateTime(column);
					if (resultSet.wasNull()) out.putEmpty(TAG_VAL_NULL);
					else out.putDouble(TAG_VAL_DATETIME, value);
					break;
				}
				case BOOLEAN: {
					boolean value = resultSet.getBoolean(column);
					if (resultSet.wasNull()) out.putEmpty(TAG_VAL_NULL);
					else out.putBool(TAG_VAL_BOOL, value);
					break;
				}
				case STRING:
				case UNICODE:
				case FILE:
				// These four types travel as text under TAG_VAL_STRING.
				case BIG_NUMBER: {
					String value = resultSet.getString(column);
					if (value == null) out.putEmpty(TAG_VAL_NULL);
					else out.putString(TAG_VAL_STRING, value);
					break;
				}
				case BLOB: {
					byte[] value = resultSet.getBlobBytes(column);
					if (value == null) out.putEmpty(TAG_VAL_NULL);
					else out.putRaw(TAG_VAL_RAW, value);
					break;
				}
				// Geometry is sent as WKB bytes under TAG_VAL_RAW, the same tag that BLOB uses.
				case GEOMETRY: {
					Geometry value = resultSet.getGeometry(column);
					if (value == null) out.putEmpty(TAG_VAL_NULL);
					else out.putRaw(TAG_VAL_RAW, value.toWKB());
					break;
				}
				// Every other field type is read and sent as a double.
				default: {
					double value = resultSet.getDouble(column);
					if (resultSet.wasNull()) out.putEmpty(TAG_VAL_NULL);
					else out.putDouble(TAG_VAL_DOUBLE, value);
					break;
				}
			}
		}
		out.putEmpty(TAG_REC_END);
	}

	/**
	 * Ids of the records of the table that a data filter (a search node) selects, through the
	 * same SQL generation as the DataFilter request.
	 */
	private DoubleSet filterRecords(TableDescriptor table, double filterId, Constants constants, DatabaseConnection connection) throws Exception {
		// The generator's input is built in memory and holds the table node id and the filter id.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(content);
		writer.putDouble(5, table.getNodeId());
		writer.putDouble(31, filterId);
		writer.flush();
		SqlGenerator generator = new SqlGenerator(host);
		generator.setTableId(table.getNodeId());
		if (constants != null) generator.setConstants(constants);
		GeneratedSql sql = generator.getGeneratedSql(SqlGenerator.Method.DEFAULT, -500, content.toByteArray());
		// A generation error is thrown with its message and detailing.
		if (sql.isHasError()) {
			throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
		}
		DoubleSet ids = new DoubleSet();
		// When the generator reports an empty dataset, no query runs; an empty include set then
		// drops every record of a full read.
		if (sql.isEmptyDataset()) return ids;
		PreparedStatement statement = connection.prepareStatement("TableDataIO.filter", sql.getSqlText());
		try {
			statement.setSqlInfo(sql);
			statement.setTableDesc(table);
			sql.setParametersTo(statement);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				// The id column is looked up by the record id field's raw name in the generated
				// result.
				int column = resultSet.findColumn(table.getRecordIdField().getRawName());
				while (resultSet.next()) {
					idle();
					ids.add(resultSet.getDouble(column));
				}
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		return ids;
	}

	/**
	 * The last change of a record in the period and, when values were logged, its changed fields
	 * (null - all, as for an appended record).
	 */
	private static class Change implements DoubleHash.Entry {
		/**
		 * key() returns recordId, so the hash holds one Change per record.
		 */
		final double recordId;
		/**
		 * Last logged modification in the period; appended stays true once any APPEND was seen,
		 * even if later edits follow.
		 */
		AuditModification modification;
		IntegerSet fields = null;
		boolean appended = false;

		Change(double recordId) {
			this.recordId = recordId;
		}

		@Override
		public double key() {
			return recordId;
		}
	}

	private DoubleHash<Change> readChanges(TableDescriptor table, Replication.DataParam param, DatabaseConnection connection) throws SQLException {
		DatabaseDescriptor database = connection.getDescriptor();
		// from and where are shared by both queries below, so bindChanges binds the same
		// parameters to each.
		StringBuilder from = new StringBuilder(" from ");
		database.appendAuditTableRawName(TableDataAudit.CHANGELOG_TABLE, from);
		from.append(" L, ");
		database.appendAuditTableRawName(TableDataAudit.TRANS_CHANGELOG_TABLE, from);
		from.append(" T");
		// A change falls in the period when its transaction ended strictly after periodBegin and
		// strictly before periodEnd.
		StringBuilder where = new StringBuilder(" where L.").append(TableDataAudit.AUDIT_TRANS_FIELD).append("=T.").append(TableDataAudit.TRANS_AUDIT_ID_FIELD);
		where.append(" and L.").append(TableDataAudit.AUDIT_TABLE_FIELD).append("=?");
		where.append(" and ?<T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD);
		where.append(" and T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD).append("<?");
		where.append(" and (");
		// Changes from transactions of the back receiver are left out, while rows with no
		// replication node always count. This placeholder is parameter 4, which bindChanges binds
		// under the same test.
		if (param.backReceiverId != 0.0) {
			where.append("T.").append(TableDataAudit.TRANS_AUDIT_REPL_NODE_FIELD).append("<>? or ");
		}
		where.append("T.").append(TableDataAudit.TRANS_AUDIT_REPL_NODE_FIELD).append(" is null)");

		DoubleHash<Change> changes = new DoubleHash<>();
		StringBuilder sql = new StringBuilder("select L.").append(TableDataAudit.AUDIT_RECORD_FIELD);
		sql.append(", L.").append(TableDataAudit.AUDIT_MODIFICATION_FIELD).append(from).append(where);
		// Rows come in order of transaction end and then audit time, so a record's last row sets
		// its final modification. Example: record 7 logged as APPEND then EDIT ends with EDIT and
		// appended true.
		sql.append(" order by T.").append(TableDataAudit.TRANS_AUDIT_END_FIELD).append(", L.").append(TableDataAudit.AUDIT_TIME_FIELD);
		PreparedStatement statement = connection.prepareStatement("TableDataIO.changes", sql.toString());
		try {
			bindChanges(statement, table, param);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				while (resultSet.next()) {
					idle();
					double recordId = resultSet.getDouble(1);
					AuditModification modification = AuditModification.get(resultSet.getInt(2));
					// Modification codes that AuditModification does not know are passed over.
					if (modification == null) continue;
					Change change = changes.get(recordId);
					if (change == null) {
						change = new Change(recordId);
						changes.add(change);
					}
					change.modification = modification;
					if (modification == AuditModification.APPEND) change.appended = true;
				}
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		// Without field changes, or with nothing changed, the value log is not read.
		if (!param.useFieldChanges || changes.empty()) return changes;

		// Changed fields of the records that were only modified in the period.
		sql = new StringBuilder("select L.").append(TableDataAudit.AUDIT_RECORD_FIELD);
		sql.append(", V.").append(TableDataAudit.VAL_FIELD_FIELD).append(from).append(", ");
		database.appendAuditTableRawName(TableDataAudit.CHANGELOG_VAL_TABLE, sql);
		sql.append(" V").append(where);
		// Each value row is joined to its change log row, and the period and back receiver
		// conditions of the first query still apply.
		sql.append(" and V.").append(TableDataAudit.VAL_CHANGELOG_FIELD).append("=L.").append(TableDataAudit.AUDIT_ID_FIELD);
		statement = connection.prepareStatement("TableDataIO.changes", sql.toString());
		try {
			bindChanges(statement, table, param);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				while (resultSet.next()) {
					Change change = changes.get(resultSet.getDouble(1));
					// Appended records keep fields null so that they are written whole; value rows
					// for records not in the hash are ignored.
					if (change == null || change.appended) continue;
					if (change.fields == null) change.fields = new IntegerSet();
					change.fields.add(resultSet.getInt(2));
				}
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		return changes;
	}

	/**
	 * The parameter order follows the placeholders of the shared where clause: table node, period
	 * begin, period end, then the back receiver when one is given.
	 */
	private static void bindChanges(PreparedStatement statement, TableDescriptor table, Replication.DataParam param) throws SQLException {
		statement.setDouble(1, table.getNodeId());
		statement.setDateTime(2, param.periodBegin);
		statement.setDateTime(3, param.periodEnd);
		if (param.backReceiverId != 0.0) statement.setDouble(4, param.backReceiverId);
	}

	// ---------------------------------------------------------------------------------------
	// Writing
	// ---------------------------------------------------------------------------------------

	public Upload beginUpload(double tableId, byte[] content, UploadParams params, IntegerSet fields) throws SQLException {
		Upload upload = new Upload();
		upload.tableId = tableId;
		upload.params = params;
		// Null fields become EMPTY, which means all fields.
		upload.fields = fields != null ? fields : IntegerSet.EMPTY;
		// The table description is built from the given node content.
		upload.tableInfo = new TableDescriptor(tableId, content, true);
		upload.applyEngine = new DataReplicationApplyEngine(ssContext, host, params);
		if (upload.isRealCurrentTable()) {
			try {
				upload.applyEngine.beginUploadTableData(upload.tableInfo);
			} catch (Throwable ex) {
				closeUpload(upload);
				throw ex;
			}
		}
		return upload;
	}

	public Upload beginUpload(BasicNode node, UploadParams params, IntegerSet fields) throws SQLException {
		return beginUpload(node.getId(), node.getContent(), params, fields);
	}

	/**
	 * Releases the apply engine; beginUpload does this by itself only when its own start fails.
	 */
	public void closeUpload(Upload upload) {
		upload.applyEngine.release();
	}

	/**
	 * Reads the stream to its end, calling processUploadTag once per tag.
	 */
	public void processUpload(Upload upload, TaggedReader in) throws IOException, SQLException {
		while (in.next()) {
			idle();
			processUploadTag(upload, in);
		}
	}

	/**
	 * One tag of the records; a record is written at its end tag. Values of unknown fields, of
	 * fields not stored and of fields left out by the upload's field set are skipped.
	 */
	public void processUploadTag(Upload upload, TaggedReader in) throws IOException, SQLException {
		int tag = in.getCurrentTag();
		switch (tag) {
			case TAG_REC_ID:
				// A new TAG_REC_ID drops the values of any record left open without TAG_REC_END.
				upload.recordId = in.getDouble();
				upload.inRecord = true;
				upload.field = null;
				upload.values.clear();
				return;
			case TAG_REC_DELETED: {
				double recordId = in.getDouble();
				// Deletions are applied at once and need no open record.
				if (upload.isRealCurrentTable()) upload.applyEngine.deleteRecord(recordId);
				return;
			}
			case TAG_REC_FIELD: {
				int fieldId = in.getInt();
				FieldDescriptor field = upload.tableInfo.getFieldDescriptor(fieldId);
				// An unknown field id already gives null. Abstract fields, the record id and
				// fields outside a non-empty upload field set are set to null too, so their value
				// is read but dropped.
				if (field != null && (field.isAbstract() || field == upload.tableInfo.getRecordIdField()
						|| (!upload.fields.empty() && !upload.fields.contains(fieldId))))
					field = null;
				upload.field = field;
				return;
			}
			case TAG_REC_END:
				// An end tag with no open record means the stream is invalid.
				if (!upload.inRecord) ReplicationApplyEngine.throwInvalidReplicationStream(upload.detailing);
				if (upload.isRealCurrentTable()) upload.applyEngine.applyRecord(upload.recordId, upload.values);
				upload.inRecord = false;
				upload.values.clear();
				return;
		}
		// The tag decides which one of number, string and raw is filled; TAG_VAL_NULL fills none,
		// and the tag itself marks the null.
		double number = 0;
		String string = null;
		byte[] raw = null;
		switch (tag) {
			case TAG_VAL_NULL:
				break;
			case TAG_VAL_INT:
				number = in.getInt();
				break;
			case TAG_VAL_DOUBLE:
			case TAG_VAL_DATETIME:
				number = in.getDouble();
				break;
			case TAG_VAL_STRING:
				string = in.getString();
				break;
			case TAG_VAL_RAW:
				raw = in.getRaw();
				break;
			case TAG_VAL_BOOL:
				number = in.getBoolean() ? 1 : 0;
				break;
			default:
				// Tags of newer writers are passed over.
				return;
		}
		// A value is kept only after a usable field tag inside a record. The field is then
		// cleared, so a second value without its own TAG_REC_FIELD is dropped.
		if (upload.field != null && upload.inRecord) {
			upload.values.add(new DataReplicationApplyEngine.Value(upload.field, tag, number, string, raw));
		}
		upload.field = null;
	}

	/**
	 * Context used to run every query; it may come from the host.
	 */
	private final SSContext ssContext;
	private final ServerSideHost host;
	/**
	 * Optional; when set, it replaces host.idle.
	 */
	private Idler idler = null;
}
