package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.FindNode;

/**
 * Checks a search (request 102): its query is generated as GetTableRecordsRef generates it and
 * run in the database of its table for at most one record, so that errors of the search show
 * before it is used. The answer is empty when the search works; otherwise the request fails with
 * the error of the generation or of the database.
 * <p>
 * Content: 31 search node (the header node by default) or 14 the search content (a search being
 * edited), 5 table when the search names no root table. A search through a stored procedure has
 * no query to check.
 */
public class CheckFindNode extends Request {

	public static final int TAG_TABLE = 5;
	public static final int TAG_SEARCH = 14;
	public static final int TAG_FETCH_LIMIT = 23;
	public static final int TAG_SEARCH_NODE = 31;

	public CheckFindNode(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double findNodeId = getNodeID();
		double tableId = 0;
		byte[] search = null;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_SEARCH:
				search = in.getRaw();
				break;
			case TAG_SEARCH_NODE:
				findNodeId = in.getDouble();
				break;
			}
		}
		FindNode.Descriptor descriptor;
		// Sent search content takes precedence over a search node. It is neither access-checked
		// nor set as ssContext.nodeId, because it has no node.
		if (search != null) {
			descriptor = new FindNode.Descriptor(search);
		}else {
			FindNode node = getNode(findNodeId, FindNode.class);
			checkRequestAccess(node, AccessMask.READ);
			descriptor = node.getDescriptor();
			ssContext.nodeId = findNodeId;
		}
		// A stored-procedure search has no generated query, so it is answered as working.
		if (descriptor.getKind() == FindNode.Descriptor.KIND_STORED_PROCEDURE) {
			sendResult();
			return;
		}
		// The root table of the search overrides tag 5, which is used only when the search names
		// none.
		if (descriptor.getRootTableId() != 0) {
			tableId = descriptor.getRootTableId();
		}
		if (tableId == 0) {
			throw new InformException("Не задана таблица поиска");
		}
		rqstat.nodeId = tableId;
		checkRequestAccess(getNode(tableId), AccessMask.READ_DATA);

		// The content is rebuilt in the form SqlGenerator reads. A fetch limit of 1 keeps the
		// trial query to at most one row.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(content);
		writer.putDouble(TAG_TABLE, tableId);
		if (search != null) {
			writer.putRaw(TAG_SEARCH, search);
		}else {
			writer.putDouble(TAG_SEARCH_NODE, findNodeId);
		}
		writer.putInt32(TAG_FETCH_LIMIT, 1);
		writer.flush();
		SqlGenerator generator = new SqlGenerator(this);
		generator.setTableId(tableId);
		GeneratedSql sql = generator.getGeneratedSql(SqlGenerator.extractSearchGenerationMethod(search), -500, content.toByteArray());
		if (sql.isHasError()) {
			throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
		}
		// An empty dataset means no query is run, so there is nothing to fail.
		if (sql.isEmptyDataset()) {
			sendResult();
			return;
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		try {
			// Fetching the first row is enough to make the database report errors of the query.
			DataFilter.query(this, table, sql, rs -> rs.next());
		}catch (Throwable ex) {
			// The error carries the generated SQL, so a failing search can be traced.
			throw InformException.detail(ex, sql.formatInsensitiveSql(false));
		}
		sendResult();
	}
}
