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
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.FindNode;

/**
 * Runs a search node (request 83) and answers the records it finds as GetTableRecordsRef does.
 * <p>
 * Content: TAG_SEARCH_NODE the search node (the header node by default), TAG_TABLE the table
 * when the search has no root table, TAG_DATABASE a database to run the query in instead of the
 * table's own, and the tags of GetTableRecordsRef: 14 search content, 23 fetch limit, 39 blob
 * receiving, 43 geometry format, 50 placement of nulls in sorting. Without access to the data of
 * the table the answer is empty.
 */
public class ExecuteSearch extends Request {

	private static final int TAG_TABLE = 5;
	private static final int TAG_SEARCH = 14;
	private static final int TAG_FETCH_LIMIT = 23;
	private static final int TAG_SEARCH_NODE = 31;
	private static final int TAG_BLOB_RECEIVING = 39;
	private static final int TAG_GEO_FORMAT = 43;
	private static final int TAG_NULL_SORT_KIND = 50;
	private static final int TAG_DATABASE = 54;

	public ExecuteSearch(RequestHeader rq) {
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable {
		// The raw content is kept because it is passed on to the SQL generator with the resolved
		// search node appended.
		byte[] content = getRequestContent();
		double searchId = getNodeID();
		double tableId = 0;
		SqlGenerator.Method method = SqlGenerator.Method.DEFAULT;
		GetTableRecordsRef.Params params = new GetTableRecordsRef.Params();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_SEARCH_NODE:
				searchId = in.getDouble();
				break;
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_SEARCH:
				method = SqlGenerator.extractSearchGenerationMethod(in.getRaw());
				break;
			case TAG_FETCH_LIMIT:
				params.fetchLimit = in.getInt();
				break;
			case TAG_BLOB_RECEIVING:
				params.blobReceiving = in.getInt();
				break;
			case TAG_GEO_FORMAT:
				params.geoFormat = in.getInt();
				break;
			case TAG_NULL_SORT_KIND:
				params.nullSortKind = in.getInt();
				break;
			case TAG_DATABASE:
				params.overrideDatabaseID = in.getDouble();
				break;
			}
		}
		// From here the search node, not the header node, is the node of the security context and
		// of the request statistics.
		ssContext.nodeId = searchId;
		rqstat.nodeId = searchId;
		FindNode search = getNode(searchId, FindNode.class);
		checkNodeAccess(search, AccessMask.READ, "Недостаточно прав для выполнения поиска");
		// A search with its own root table ignores TAG_TABLE. TAG_TABLE is used only when the root
		// table id is 0.
		if (search.getDescriptor().getRootTableId() != 0) {
			tableId = search.getDescriptor().getRootTableId();
		}
		if (tableId == 0) {
			throw new InformException("Не задана таблица поиска").detail(search.toLogString());
		}
		// A fetch limit of 0 or no READ_DATA access to the table gives an empty answer before any
		// SQL is generated or any connection is taken.
		if (params.fetchLimit == 0 || AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(tableId)))) {
			sendResult();
			return;
		}

		// the generator takes the search node from the content
		ByteArrayOutputStream searchContent = new ByteArrayOutputStream();
		// Content may be null when the request has none. The generator then gets only the search
		// node tag.
		if (content != null) {
			searchContent.write(content);
		}
		TaggedWriter out = new TaggedWriter(searchContent);
		// The resolved id is written even when it came from the header node, so the generator
		// always finds a search node tag.
		out.putDouble(TAG_SEARCH_NODE, searchId);
		out.flush();
		SqlGenerator generator = new SqlGenerator(this);
		generator.setTableId(tableId);
		if (params.overrideDatabaseID != 0) {
			generator.setDatabaseId(params.overrideDatabaseID);
		}
		GeneratedSql sql = generator.getGeneratedSql(method, -500, searchContent.toByteArray());
		if (sql.isHasError()) {
			throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
		}
		// A search known to find nothing is answered empty without connecting to the database.
		if (sql.isEmptyDataset()) {
			sendResult();
			return;
		}
		params.tableDescriptor = TableDescriptor.get(tableId);
		// The real record id is asked for only when the generated SQL has a primary key
		// expression.
		params.needRealId = sql.hasPrimaryKeyExpression();
		// The connection manager is released in finally, whatever executeSql throws.
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteSearch");
		try {
			GetTableRecordsRef.executeSql(ssContext, this, sql, cm, params);
		}finally {
			cm.release();
		}
	}
}
