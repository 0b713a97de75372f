package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;

/**
 * Answers the record ids of the records of a table that a data filter selects (the filter of the
 * data a replication takes, see ReplTags). The content is the one GetTableRecordsRef selects
 * records by, read by SqlGenerator: the table (tag 5, the header node by default), the search
 * node (tag 31) or search content (tag 14), the fetch limit (tag 23). The answer is one
 * TAG_DF_RECORD_ID per record, in chunks; without access to the table data it is empty.
 */
public class DataFilter extends Request {

	private static final int TAG_DF_TABLE = 5;
	private static final int TAG_DF_SEARCH_NODE = 31;

	private static final int TAG_DF_RECORD_ID = 1;

	/** Access to the table data, as GetTableRecordsRef checks it. */
	private static final int DATA_ACCESS_MASK = AccessMask.READ_DATA;

	public DataFilter(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// The content is read twice: here only for the table and the search node, and later whole
		// by SqlGenerator.
		byte[] content = getRequestContent();
		double tableId = getNodeID();
		TaggedReader in = new TaggedReader(content);
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_DF_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_DF_SEARCH_NODE: {
				double searchId = in.getDouble();
				// A search id of 0 means no search node and leaves ssContext.nodeId as it was.
				if (searchId != 0) {
					ssContext.nodeId = searchId;
				}
				break;
			}
			}
		}
		// Missing data access gives an empty answer rather than an error.
		if (AccessMask.accessDenied(DATA_ACCESS_MASK, security().accessMask(getNode(tableId)))) {
			sendResult();
			return;
		}
		SqlGenerator generator = new SqlGenerator(this);
		generator.setTableId(tableId);
		GeneratedSql sql = generator.getGeneratedSql(SqlGenerator.Method.DEFAULT, -500, content);
		if (sql.isHasError()) {
			throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
		}
		if (sql.isEmptyDataset()) {
			sendResult();
			return;
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		FieldDescriptor recordIdField = table.getRecordIdField();
		// The answer consists of record ids, so a table without a record id field cannot be
		// filtered.
		if (recordIdField == null) {
			throw new InformException("У таблицы нет поля идентификатора записи").detail(table.toString());
		}
		query(this, table, sql, rs -> {
			// The column is looked up once by its raw name, not once per row.
			int column = rs.findColumn(recordIdField.getRawName());
			RequestResult result = new RequestResult(this, 8192);
			TaggedWriter out = result.getWriter();
			while (rs.next()) {
				idle();
				out.putDouble(TAG_DF_RECORD_ID, rs.getDouble(column));
				// Chunks are sent while rows are read instead of as one answer after the loop.
				result.sendChunkIf(4032);
			}
			result.sendResult();
		});
	}

	/**
	 * Reads the rows of a query.
	 */
	interface RowsReader {
		void read(ResultSet rs) throws Throwable;
	}

	/**
	 * Runs the query generated for the table in the table's database of the request's session
	 * (read-only unless the session is personal) and hands its rows to the reader.
	 */
	static void query(Request request, TableDescriptor table, GeneratedSql sql, RowsReader reader) throws Throwable {
		// The class name serves both as the purpose of the capture and as the statement name.
		String name = request.getClass().getSimpleName();
		ConnectionManager cm = ConnectionManager.capture(request.getRequestSessionID(), request, "rq:" + name);
		try {
			DatabaseConnection connection = cm.getConnection(table.getDbId(), "rq:" + name);
			if (!cm.isPersonalSession()) {
				connection.markAsReadonly();
			}
			PreparedStatement statement = connection.prepareStatement(name, sql.getSqlText());
			try {
				statement.setQueryTimeout();
				statement.setSqlInfo(sql);
				statement.setTableDesc(table);
				sql.setParametersTo(statement);
				// Closed in reverse order: the result set, then the statement, then the connection
				// manager.
				ResultSet rs = statement.executeQuery(request.getSSContext());
				try {
					reader.read(rs);
				}finally {
					rs.close();
				}
			}finally {
				statement.close();
			}
			cm.commit();
		}finally {
			cm.release();
		}
	}
}
