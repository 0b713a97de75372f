/*
 * Answers, for each requested record of a directory table, whether a stored, checked DIRECTORY
 * field of a referring table holds its id. execute reads the table and record ids and checks read
 * access. It then walks the fields of the referring tables and calls findLinked for each matching
 * field. findLinked queries only the ids not found yet and adds the hits to the shared linked set.
 * The answer lists the records in the order of the record set.
 */
package inform.agent.db.request;

import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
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

/**
 * Whether data refers to records of a directory (request 48): for each record, whether a record
 * of a table refers to it by a DIRECTORY field. The referring tables are those
 * TableDirectoryDependencis knows, with their fields that take part in the referring integrity.
 * <p>
 * Content: TAG_TABLE the directory (the header node by default), TAG_RECORD_ID per record.
 * Answer: per record TAG_RECORD_ID and TAG_HAS_DATA_LINK.
 */
public class LookupHasDataLink extends Request {

	private static final int TAG_RECORD_ID = 1;
	private static final int TAG_HAS_DATA_LINK = 2;
	private static final int TAG_TABLE = 5;

	public LookupHasDataLink(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// The header node is the default table; a TAG_TABLE in the content overrides it, and the
		// last one read wins.
		double tableId = getNodeID();
		DoubleSet records = new DoubleSet();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_RECORD_ID:
				records.add(in.getDouble());
				break;
			}
		}
		TableNode node = getNode(tableId, TableNode.class);
		checkNodeAccess(node, AccessMask.READ_DATA, "Недостаточно прав для чтения данных таблицы");

		DoubleSet linked = new DoubleSet();
		// With no records no connection is captured, and the answer is empty.
		if (!records.empty()) {
			ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:LookupHasDataLink");
			try {
				for (double refId : TableDirectoryDependencis.getReferencesToTable(tableId, this)) {
					TableDescriptor table = TableDescriptor.getIfExists(refId);
					if (table == null || !table.isOperableTable()) {
						continue;
					}
					for (FieldDescriptor field : table.getFields()) {
						// Once linked is as large as records, no field can add anything, so the
						// remaining fields are skipped.
						if (linked.size() == records.size()) {
							break;
						}
						// Uses the same field filter as RecordRefsCountRequest.references.
						if (field.getType() == DataType.DIRECTORY && field.getReferenceId() == tableId && !field.isVirtual() && !field.isDontCheckRefs()) {
							idle();
							findLinked(cm, table, field, records, linked);
						}
					}
				}
				cm.commit();
			}finally {
				cm.release();
			}
		}

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		for (double id : records.toArray()) {
			out.putDouble(TAG_RECORD_ID, id);
			out.putBool(TAG_HAS_DATA_LINK, linked.contains(id));
		}
		result.sendResult();
	}

	/**
	 * Adds to linked the records not linked yet that the field of the table refers to.
	 */
	private void findLinked(ConnectionManager cm, TableDescriptor table, FieldDescriptor field, DoubleSet records, DoubleSet linked) throws Exception {
		// rest is records minus linked, so each query asks only about ids still open. For example,
		// records {1,2,3} with 2 already linked gives rest {1,3} and two placeholders.
		DoubleSet rest = new DoubleSet();
		for (double id : records.toArray()) {
			if (!linked.contains(id)) {
				rest.add(id);
			}
		}
		DatabaseConnection connection = cm.getConnection(table.getDbId(), "rq:LookupHasDataLink");
		// Outside a personal session the connection is marked read-only, since the query only
		// reads.
		if (!cm.isPersonalSession()) {
			connection.markAsReadonly();
		}
		String column = "T." + field.getRawName();
		StringBuilder sql = new StringBuilder("select distinct ").append(column).append(" from ");
		connection.getDescriptor().appendTableRawName(table.getRawName(), sql);
		sql.append(" T where ");
		// appendInLists writes the condition on column for rest.size() placeholders, which are
		// bound below in order from index 1.
		LinksLookup.appendInLists(sql, column, rest.size());
		PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), sql.toString());
		try {
			statement.setQueryTimeout();
			statement.setTableDesc(table);
			int idx = 0;
			for (double id : rest.toArray()) {
				statement.setDouble(++idx, id);
			}
			ResultSet rs = statement.executeQuery(ssContext);
			try {
				while (rs.next()) {
					// The distinct values returned all come from rest, so linked stays a subset of
					// records and the size check above holds.
					linked.add(rs.getDouble(1));
				}
			}finally {
				rs.close();
			}
		}finally {
			statement.close();
		}
	}
}
