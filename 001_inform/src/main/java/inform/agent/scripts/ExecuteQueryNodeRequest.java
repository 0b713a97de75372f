package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.request.GetTableRecordsRef;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryDescriptor;
import inform.agent.scripts.sql.QueryGeneratedSql;

/**
 * Выполнение узла запроса (запрос 506): the node of the header is the query. Runs the SQL of the
 * query (GetQueryNodeSql) in its database and answers the records as GetTableRecordsRef does,
 * with the fields of the result table of the query. Without the right to read the query data the
 * answer is empty.
 * <p>
 * Tags: 14 - content of the query being edited (GetQueryNodeSql), 23 - fetch limit (0 gives an
 * empty answer), 32 - constants, 39 - blob receiving, 41 - owner node, 42 - owner datasource,
 * 43 - geometry format, 50 - placement of nulls in sorting.
 */
public class ExecuteQueryNodeRequest extends Request
{
	public static final int TAG_FETCH_LIMIT = 23;
	public static final int TAG_CONSTANTS = 32;
	public static final int TAG_BLOB_RECEIVING = 39;
	public static final int TAG_OWNER_NODE = 41;
	public static final int TAG_OWNER_UID = 42;
	public static final int TAG_GEO_FORMAT = 43;
	public static final int TAG_NULL_SORT_KIND = 50;

	public ExecuteQueryNodeRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable
	{
		GetTableRecordsRef.Params params = new GetTableRecordsRef.Params();
		byte[] constantsContent = null;
		TaggedReader in = createRequestContentReader();
		// Tags not listed here are skipped.
		while (in.getNextTag() != 0)
		{
			switch (in.getCurrentTag())
			{
				case TAG_FETCH_LIMIT:
					params.fetchLimit = in.getInt();
					// A limit of 0 answers at once, before the node and access checks; later tags
					// are not read.
					if (params.fetchLimit == 0)
					{
						sendResult();
						return;
					}
					break;
				case TAG_CONSTANTS:
					constantsContent = in.getRaw();
					break;
				case TAG_BLOB_RECEIVING:
					params.blobReceiving = in.getInt();
					break;
				case TAG_OWNER_NODE:
					ssContext.ownerId = in.getDouble();
					break;
				case TAG_OWNER_UID:
					ssContext.uid = in.getInt();
					break;
				case TAG_GEO_FORMAT:
					params.geoFormat = in.getInt();
					break;
				case TAG_NULL_SORT_KIND:
					params.nullSortKind = in.getInt();
					break;
			}
		}

		Node node = getNode(getNodeID());
		rqstat.nodeId = node.getId();
		// Denied reading gives an empty answer here, while GetQueryNodeSql would throw for the
		// same case.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node)))
		{
			sendResult();
			return;
		}

		GetQueryNodeSql querySql = new GetQueryNodeSql(node.getId(), client());
		// The whole request content is passed; GetQueryNodeSql picks tag 14 from it.
		querySql.setRequestContent(getRequestContent());
		querySql.execute();

		QueryDescriptor descriptor = new QueryDescriptor(new ParametersList(), getUserID(), constantsContent,
			node.getName(), 0, null, params.nullSortKind);
		Query query = new Query(descriptor);
		query.load(new TaggedReader(querySql.getQueryContent()));
		QueryGeneratedSql sql = new QueryGeneratedSql(query, querySql.getSql(), null);

		params.tableDescriptor = sql.getTableDescriptor();
		// This is 0 when the query content names no database.
		params.overrideDatabaseID = querySql.getDatabaseId();

		// Released in finally even when running the SQL fails.
		ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteQueryNodeRequest");
		try
		{
			GetTableRecordsRef.executeSql(ssContext, this, sql, connectionManager, params);
		}
		finally
		{
			connectionManager.release();
		}
	}
}
