package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.AccessMask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers one record of a table (request 30) as GetTableRecordsRef answers records: 39 the blob
 * receiving mode, 27 the fields, then 21, 1 record id and 2 the packed values. The answer is empty
 * when the record is missing or the user may not read the table data.
 * <p>
 * Content: 5 table (the header node by default), 1 record id, 39 blob receiving mode (0 the
 * content, else a BlobValueId to fetch with GetBlobData), 43 geometry format.
 */
public class GetRecordContent extends Request {

	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_TABLE = 5;
	public static final int TAG_BLOB_RECEIVING = 39;
	public static final int TAG_GEO_FORMAT = 43;

	/**
	 * Query of the record id and the given fields of the records with the given ids; the ids are
	 * its parameters.
	 */
	static class RecordsSql extends GeneratedSql {
		/** Ids in one IN list, the most Oracle takes. */
		private static final int IN_LIST_SIZE = 1000;

		private final double[] ids;

		RecordsSql(TableDescriptor table, List<FieldDescriptor> fields, double[] ids) {
			super(sqlText(table, fields, ids.length));
			this.ids = ids;
		}

		/**
		 * For count 2500: "T.ID in (1000 marks) or T.ID in (1000 marks) or T.ID in (500 marks)".
		 * Count must be positive, otherwise the text ends in "where )"; sendRecords returns before
		 * that for no ids.
		 */
		private static String sqlText(TableDescriptor table, List<FieldDescriptor> fields, int count) {
			FieldDescriptor recordId = table.getRecordIdField();
			SqlStringBuilder sql = new SqlStringBuilder();
			// The record id is always the first column, then the fields in the given order.
			sql.append("select T.").append(recordId);
			for (FieldDescriptor field : fields) {
				sql.append(",T.").append(field);
			}
			sql.append(" from ").appendFull(table).append(" T where ");
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					sql.append("T.").append(recordId).append(" in (?");
				}else if (i % IN_LIST_SIZE == 0) {
					sql.append(") or T.").append(recordId).append(" in (?");
				}else {
					sql.append(",?");
				}
			}
			sql.append(')');
			return sql.toString();
		}

		@Override
		public boolean appendParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException {
			// The ids are numbered after the parameters the statement already holds.
			int index = statement.getParamValuesCount();
			for (double id : ids) {
				statement.setDouble(++index, id);
			}
			return true;
		}

		@Override
		public void logParameters(int index, StringBuilder log) {
			// '{' opens the list and also shows that nothing was written, so no ids leave the log
			// untouched.
			char comma = '{';
			for (double id : ids) {
				log.append(comma);
				PreparedStatement.appendLogParameter(log, SqlDataType.DOUBLE, index++, id);
				comma = ',';
			}
			if (comma != '{') {
				log.append('}');
			}
		}
	}

	public GetRecordContent(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		// Without a record id tag the id 0 is looked up.
		double recordId = 0;
		GetTableRecordsRef.Params params = new GetTableRecordsRef.Params();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_RECORD_ID:
				recordId = in.getDouble();
				break;
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_BLOB_RECEIVING:
				params.blobReceiving = in.getInt();
				break;
			case TAG_GEO_FORMAT:
				params.geoFormat = in.getInt();
				break;
			}
		}
		// The statistics get the table actually read, which may differ from the header node.
		rqstat.nodeId = tableId;
		sendRecords(this, tableId, new double[] {recordId}, params);
	}

	/**
	 * Sends the records of the table with the ids (all stored fields) as GetTableRecordsRef does;
	 * an empty answer when the user may not read the table data or the table keeps no records.
	 */
	static void sendRecords(Request request, double tableId, double[] ids, GetTableRecordsRef.Params params) throws Exception {
		// The check comes before the descriptor is read, so a user without data access gets an
		// empty answer for any table.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, request.security().accessMask(request.getNode(tableId)))) {
			request.sendResult();
			return;
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		// Empty ids must stop here, since RecordsSql cannot build a condition for none.
		if (!table.isOperableTable() || ids.length == 0) {
			request.sendResult();
			return;
		}
		FieldDescriptor recordId = table.getRecordIdField();
		// The ids are bound with setDouble, so the record id field must be numeric.
		if (recordId == null || !recordId.getType().isNumeric()) {
			throw new InformException("У таблицы нет поля идентификатора записи").detail(table.toString());
		}
		List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
		for (FieldDescriptor field : table.getFields()) {
			// The record id is left out because the query already selects it first.
			if (!field.isAbstract() && field != recordId) {
				fields.add(field);
			}
		}
		params.tableDescriptor = table;
		GeneratedSql sql = new RecordsSql(table, fields, ids);
		String name = "rq:" + request.getClass().getSimpleName();
		try {
			ConnectionManager connectionManager = ConnectionManager.capture(request.getRequestSessionID(), request, name);
			DatabaseConnection connection = connectionManager.getConnection(params.getDatabaseID(), name + ":logger");
			// Only a connection outside a personal session is marked read-only.
			if (!connectionManager.isPersonalSession()) {
				connection.markAsReadonly();
			}
			Core.logger.setCollectSql(connection, true);
			try {
				GetTableRecordsRef.executeSql(null, request, sql, connectionManager, params);
			}finally {
				// Collecting stops and the manager is released even when the query fails.
				Core.logger.setCollectSql(connection, false);
				connectionManager.release();
			}
		}catch (Throwable ex) {
			// Any failure is rethrown with the table id and the SQL text added.
			throw InformException.detail(ex, "t: " + NumberConverter.doubleToString(tableId) + "\r\n" + sql.getSqlText());
		}
	}
}
