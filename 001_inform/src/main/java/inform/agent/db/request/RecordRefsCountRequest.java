package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Число ссылок на запись таблицы из других таблиц (запрос 543). The references are the values of
 * the directory fields that refer to the table, in the tables TableDirectoryDependencis gives
 * (tables that check referring integrity; fields marked not to be checked are left out); a
 * record referring to itself does not count, as in CheckDeleteRow.
 * <p>
 * Content: 5 - table (the header node by default), 1 - record id. Answer: per referring field that
 * holds the record id, 5 - its table, 3 - the field, 4 - the number of its records that refer to
 * the record; then 2 - the total.
 */
public class RecordRefsCountRequest extends Request {

	public static final int TAG_TABLE = 5;
	public static final int TAG_RECORD_ID = 1;

	/**
	 * Shares the value 5 with TAG_TABLE. TAG_TABLE is read from the content and this one is
	 * written to the answer, so they cannot clash.
	 */
	public static final int TAG_REF_TABLE = 5;
	public static final int TAG_REF_FIELD = 3;
	public static final int TAG_REF_COUNT = 4;
	public static final int TAG_TOTAL = 2;

	/**
	 * A directory field that refers to the records of the table. In the table itself a record
	 * referring to itself does not count, as in CheckDeleteRow.
	 */
	static class Reference {
		final TableDescriptor table;
		final FieldDescriptor field;
		/**
		 * Set only when the referring table is the referred table itself; otherwise null, and no
		 * extra condition is written.
		 */
		final FieldDescriptor selfRecordId;

		Reference(TableDescriptor table, FieldDescriptor field, double referredTableId) {
			this.table = table;
			this.field = field;
			this.selfRecordId = table.getNodeId() == referredTableId ? table.getRecordIdField() : null;
		}

		/** Appends " from <table> where <field>=?" and the condition leaving the record out. */
		void appendFromWhere(DatabaseConnection connection, StringBuilder sql) {
			sql.append(" from ");
			connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
			appendWhere(sql);
		}

		void appendWhere(StringBuilder sql) {
			// Placeholders: the field first, then the record id when selfRecordId is set. bind()
			// fills them in that order.
			sql.append(" where ").append(field.getRawName()).append("=?");
			if (selfRecordId != null) {
				sql.append(" and ").append(selfRecordId.getRawName()).append("<>?");
			}
		}

		/** Binds the record id to the condition, from the index on. */
		void bind(PreparedStatement statement, int index, double recordId) throws SQLException {
			// Both placeholders take the same id: references to the record from records other than
			// itself. Bound from index 2, they use 2 and 3.
			statement.setDouble(index, recordId);
			if (selfRecordId != null) {
				statement.setDouble(index + 1, recordId);
			}
		}

		/**
		 * The number of the records referring to the record, by the statement of "select count(*)"
		 * and appendFromWhere().
		 */
		int count(PreparedStatement statement, double recordId, SSContext ssContext) throws SQLException {
			bind(statement, 1, recordId);
			ResultSet rs = statement.executeQuery(ssContext);
			try {
				// count(*) gives one row; 0 stands in if none comes.
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				rs.close();
			}
		}

		void write(TaggedWriter out, int count) throws IOException {
			out.putDouble(TAG_REF_TABLE, table.getNodeId());
			out.putInt32(TAG_REF_FIELD, field.getId());
			out.putInt32(TAG_REF_COUNT, count);
		}
	}

	public RecordRefsCountRequest(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		double recordId = 0;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_RECORD_ID:
				recordId = in.getDouble();
				break;
			}
		}
		TableNode node = getNode(tableId, TableNode.class);
		checkNodeAccess(node, AccessMask.READ_DATA, "Недостаточно прав для чтения данных таблицы");
		// Record id 0 is taken as not given, and is checked only after access to the table.
		if (recordId == 0) {
			throw new InformException("Не задан идентификатор записи").detail("Таблица " + node.getDescriptor());
		}

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		int total = 0;
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:RecordRefsCountRequest");
		try {
			for (Reference ref : references(tableId, this)) {
				idle();
				// Referring tables may live in other databases, so a connection is taken per
				// table's database.
				DatabaseConnection connection = cm.getConnection(ref.table.getDbId(), "rq:RecordRefsCountRequest");
				if (!cm.isPersonalSession()) {
					connection.markAsReadonly();
				}
				StringBuilder sql = new StringBuilder("select count(*)");
				ref.appendFromWhere(connection, sql);
				int count;
				PreparedStatement statement = connection.prepareStatement("rq:RecordRefsCountRequest", sql.toString());
				try {
					statement.setQueryTimeout();
					count = ref.count(statement, recordId, ssContext);
				} finally {
					statement.close();
				}
				// Fields without references write nothing. The total is still written, 0 when
				// nothing refers.
				if (count != 0) {
					ref.write(out, count);
					total += count;
				}
			}
			cm.commit();
		} finally {
			cm.release();
		}
		out.putInt32(TAG_TOTAL, total);
		result.sendResult();
	}

	/**
	 * The stored directory fields that refer to the table, of the tables TableDirectoryDependencis
	 * knows to refer to it (the same fields it takes into account).
	 */
	static List<Reference> references(double tableId, ServerSideHost host) throws Exception {
		List<Reference> result = new ArrayList<Reference>();
		for (double id : TableDirectoryDependencis.getReferencesToTable(tableId, host)) {
			TableDescriptor td = TableDescriptor.getIfExists(id);
			// Tables no longer present or not operable are skipped.
			if (td == null || !td.isOperableTable()) {
				continue;
			}
			for (FieldDescriptor field : td.getFields()) {
				// Virtual fields have no column to count, and fields marked not to check
				// references are left out.
				if (field.getType() == DataType.DIRECTORY && field.getReferenceId() == tableId && !field.isVirtual() && !field.isDontCheckRefs()) {
					result.add(new Reference(td, field, tableId));
				}
			}
		}
		return result;
	}
}
