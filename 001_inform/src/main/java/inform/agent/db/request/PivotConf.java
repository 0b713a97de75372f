package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Данные сводной таблицы по её настройке (запрос 547): the records of a table grouped by the
 * fields of the rows and columns of the pivot, with the totals of its data fields.
 * <p>
 * Content: 5 - table (the header node by default), 3 - a grouping field (rows and columns of the
 * pivot alike, in their order), 4 - a data field, 8 - the function of the preceding data field
 * (0 count, 1 sum, 2 minimum, 3 maximum, 4 average; count by default), 23 - fetch limit. Without
 * data fields the records are counted. The answer is the rows of "select groups, totals ...
 * group by groups order by groups" as writeResultSet writes them (columns: the grouping fields,
 * then the totals, named P1, P2...); it is empty without access to the table data and for a table
 * without records in a database.
 */
public class PivotConf extends AbstractDataRequest {

	public static final int TAG_TABLE = 5;
	public static final int TAG_GROUP_FIELD = 3;
	public static final int TAG_DATA_FIELD = 4;
	public static final int TAG_FUNCTION = 8;
	public static final int TAG_FETCH_LIMIT = 23;

	/**
	 * The index is the code sent in TAG_FUNCTION: 0 count, 1 sum, 2 min, 3 max, 4 avg.
	 */
	private static final String[] FUNCTIONS = {"count", "sum", "min", "max", "avg"};

	public PivotConf(RequestHeader rq) {
		super(rq);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		List<Integer> groupIds = new ArrayList<Integer>();
		List<Integer> dataIds = new ArrayList<Integer>();
		List<Integer> functions = new ArrayList<Integer>();
		// MAX_VALUE means no limit, and no limit clause is written then.
		int fetchLimit = Integer.MAX_VALUE;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_GROUP_FIELD:
				groupIds.add(in.getInt());
				break;
			case TAG_DATA_FIELD:
				dataIds.add(in.getInt());
				// Each data field starts as count; a TAG_FUNCTION after it replaces that.
				functions.add(0);
				break;
			case TAG_FUNCTION: {
				int function = in.getInt();
				// An unknown code fails the request even when no data field precedes it.
				if (function < 0 || function >= FUNCTIONS.length) {
					throw new InformException("Неизвестная функция сводной таблицы: " + function);
				}
				// A TAG_FUNCTION before any data field is ignored. After several data fields it
				// sets only the last one.
				if (!functions.isEmpty()) {
					functions.set(functions.size() - 1, function);
				}
				break;
			}
			case TAG_FETCH_LIMIT:
				fetchLimit = in.getInt();
				break;
			}
		}

		TableDescriptor td = GetDistinctValues.readableTable(this, tableId);
		// readableTable gives null where the answer is to be empty. A limit of zero or below
		// answers empty as well.
		if (td == null || fetchLimit <= 0) {
			sendResult();
			return;
		}

		StringBuilder groups = new StringBuilder();
		for (int fieldId : groupIds) {
			// The same comma-separated list serves select, group by and order by, so the groups
			// come out sorted.
			groups.append(groups.length() == 0 ? "" : ",").append(GetDistinctValues.selectableField(td, fieldId).getRawName());
		}
		StringBuilder totals = new StringBuilder();
		for (int i = 0; i < dataIds.size(); i++) {
			FieldDescriptor field = GetDistinctValues.selectableField(td, dataIds.get(i));
			// Totals are named by position. Sum of one field then avg of another gives "sum(A) as
			// P1,avg(B) as P2".
			totals.append(i == 0 ? "" : ",").append(FUNCTIONS[functions.get(i)]).append('(').append(field.getRawName())
				.append(") as P").append(i + 1);
		}
		// Without data fields the records of each group are counted.
		if (totals.length() == 0) {
			totals.append("count(*) as P1");
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:PivotConf");
		try {
			DatabaseConnection connection = cm.getConnection(td.getDbId(), "rq:PivotConf");
			if (!cm.isPersonalSession()) {
				connection.markAsReadonly();
			}
			DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
			StringBuilder sql = new StringBuilder("select ");
			if (fetchLimit != Integer.MAX_VALUE) {
				// The limit syntax depends on the database: part may precede the columns, part
				// follow the query. fetchLimitEnding may return another builder, hence the
				// reassignment.
				caps.fetchLimitBeginning(fetchLimit, sql);
			}
			// Without grouping fields there is no group by, and the answer is one row of totals
			// over the whole table.
			if (groups.length() != 0) {
				sql.append(groups).append(',');
			}
			sql.append(totals).append(" from ");
			connection.getDescriptor().appendTableRawName(td.getRawName(), sql);
			if (groups.length() != 0) {
				sql.append(" group by ").append(groups).append(" order by ").append(groups);
			}
			if (fetchLimit != Integer.MAX_VALUE) {
				sql = caps.fetchLimitEnding(fetchLimit, sql);
			}
			PreparedStatement statement = connection.prepareStatement("rq:PivotConf", sql.toString());
			try {
				statement.setQueryTimeout();
				statement.setTableDesc(td);
				ResultSet rs = statement.executeQuery(ssContext);
				try {
					// columns are described by the query, as the totals are no fields of the table
					writeResultSet(out, rs, 0);
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
			cm.commit();
		} finally {
			cm.release();
		}
		out.flush();
		sendResult(data.internalBuffer(), data.size());
	}
}
