package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

/**
 * Различные значения поля таблицы (запрос 34), as the web request /rq/getDistinctValues selects
 * them: the values of a field, optionally with the shown text of another field of the same table,
 * filtered by a text the shown values contain.
 * <p>
 * Content: 5 - table (the header node by default), 3 - field of the values, 6 - field of the shown
 * text, 7 - text the shown values contain (in any letter case), 23 - fetch limit. The answer is
 * the rows of "select distinct value[,shown] from table ... order by shown" as writeResultSet
 * writes them; it is empty without access to the table data and for a table without records in
 * a database.
 */
public class GetDistinctValues extends AbstractDataRequest {

	public static final int TAG_TABLE = 5;
	public static final int TAG_FIELD = 3;
	public static final int TAG_DISPLAY_FIELD = 6;
	public static final int TAG_TERM = 7;
	public static final int TAG_FETCH_LIMIT = 23;

	public GetDistinctValues(RequestHeader rq) {
		super(rq);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		int fieldId = 0;
		int displayFieldId = 0;
		String term = null;
		// Integer.MAX_VALUE means no limit, and then no limit clause is added to the SQL.
		int fetchLimit = Integer.MAX_VALUE;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_FIELD:
				fieldId = in.getInt();
				break;
			case TAG_DISPLAY_FIELD:
				displayFieldId = in.getInt();
				break;
			case TAG_TERM:
				term = in.getString();
				break;
			case TAG_FETCH_LIMIT:
				fetchLimit = in.getInt();
				break;
			}
		}

		TableDescriptor td = readableTable(this, tableId);
		// An unreadable or virtual table, or a limit of 0 or less, gives an empty answer before
		// the fields are validated. Bad field ids in such a request raise no error.
		if (td == null || fetchLimit <= 0) {
			sendResult();
			return;
		}
		FieldDescriptor value = selectableField(td, fieldId);
		// A display field id of 0 means the values are shown by themselves.
		FieldDescriptor display = displayFieldId == 0 ? null : selectableField(td, displayFieldId);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetDistinctValues");
		try {
			// The commit comes only after all rows are written, and the manager is released even
			// when writing fails.
			writeDistinctValues(out, cm, td, value, display, term, fetchLimit);
			cm.commit();
		} finally {
			cm.release();
		}
		out.flush();
		sendResult(data.internalBuffer(), data.size());
	}

	/**
	 * The table whose data the request may read, null without access to its data or when it has
	 * no records in a database (a virtual table).
	 */
	static TableDescriptor readableTable(Request request, double tableId) throws InformException {
		TableNode node = request.getNode(tableId, TableNode.class);
		if (AccessMask.accessDenied(AccessMask.READ_DATA, request.security().accessMask(node))) {
			return null;
		}
		TableDescriptor td = node.getDescriptor();
		// A virtual table is reported as null, the same as a table whose data may not be read.
		return td.isOperableTable() ? td : null;
	}

	/** A stored field of the table whose values can be compared and grouped. */
	static FieldDescriptor selectableField(TableDescriptor td, int fieldId) throws InformException {
		FieldDescriptor field = td.getValidFieldDescriptor(fieldId, "Не задано поле выборки значений");
		// Abstract, BLOB and GEOMETRY fields are refused, because "select distinct" and "order by"
		// cannot be applied to them.
		if (field.isAbstract() || field.getType() == DataType.BLOB || field.getType() == DataType.GEOMETRY) {
			throw new InformException("Поле " + field + " не допускает выборки различных значений").detail("Таблица " + td);
		}
		return field;
	}

	/**
	 * Writes the distinct values of the field (with the shown text when display is given), sorted
	 * by the shown text.
	 */
	protected void writeDistinctValues(TaggedWriter out, ConnectionManager cm, TableDescriptor td, FieldDescriptor value,
			FieldDescriptor display, String term, int fetchLimit) throws Exception {
		DatabaseConnection connection = cm.getConnection(td.getDbId(), "rq:" + getClass().getSimpleName());
		// Outside a personal session the connection is marked read-only, since only a select runs
		// on it.
		if (!cm.isPersonalSession()) {
			connection.markAsReadonly();
		}
		DatabaseDescriptor dd = connection.getDescriptor();
		DatabaseCaps caps = dd.getDatabaseType().caps();
		FieldDescriptor shown = display != null ? display : value;

		StringBuilder sql = new StringBuilder("select distinct ");
		// The limit may go at the beginning of the select, at the end, or both, as the dialect's
		// caps decide. Both calls are made.
		if (fetchLimit != Integer.MAX_VALUE) {
			caps.fetchLimitBeginning(fetchLimit, sql);
		}
		sql.append(value.getRawName());
		// Without a display field the query is "select distinct value from table ... order by
		// value".
		if (shown != value) {
			sql.append(',').append(shown.getRawName());
		}
		sql.append(" from ");
		dd.appendTableRawName(td.getRawName(), sql);
		if (term != null) {
			// The search ignores letter case because both sides are upper-cased: the column in
			// SQL, the term in Java.
			sql.append(" where upper(").append(shown.getRawName()).append(") like ?");
		}
		sql.append(" order by ").append(shown.getRawName());
		if (fetchLimit != Integer.MAX_VALUE) {
			// fetchLimitEnding returns the builder to go on with, so its result replaces sql.
			sql = caps.fetchLimitEnding(fetchLimit, sql);
		}

		PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), sql.toString());
		try {
			// The query timeout is set before the query runs.
			statement.setQueryTimeout();
			statement.setTableDesc(td);
			if (term != null) {
				// The term is bound as a parameter. "ab" becomes '%AB%', and any % or _ in the
				// term also act as LIKE wildcards.
				statement.setString(1, '%' + term.toUpperCase() + '%');
			}
			ResultSet rs = statement.executeQuery(ssContext);
			try {
				writeResultSet(out, rs, td.getNodeId());
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
	}
}
