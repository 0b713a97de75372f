package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.sql.QueryConsts;

/**
 * SQL text of a query node (NodeType.QUERY) for the requests that show or run it
 * (SqlRepresentation, GetSqlQueryNodeRequest, ExecuteQueryNodeRequest): the SQL script the query
 * content keeps (QueryConsts.TAG_QUERY_SQL) and its database (TAG_QUERY_DATABASE).
 * <p>
 * The request content may give the content of the query being edited (TAG_QUERY_CONTENT); by
 * default the content of the node is taken.
 */
public class GetQueryNodeSql
{
	public static final int TAG_QUERY_CONTENT = 14;

	private final double nodeId;
	private final Client client;
	private byte[] requestContent;
	private byte[] queryContent;
	private String sql;
	private double databaseId;

	public GetQueryNodeSql(double nodeId, Client client)
	{
		this.nodeId = nodeId;
		this.client = client;
	}

	public void setRequestContent(byte[] content)
	{
		requestContent = content;
	}

	/**
	 * Reads the query: checks the node and the right of the client to read its data.
	 */
	public void execute() throws Exception
	{
		Node node = MtdEngine.getValidNode(nodeId);
		if (node.getType() != NodeType.QUERY)
			throw new InformException("Узел не является запросом").detail(node.toLogString());
		// Without a client the rights of Security.ZERO are checked.
		Security security = client == null ? null : client.security();
		// Denied reading throws here; callers that want an empty answer must check the right
		// first.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, (security != null ? security : Security.ZERO).accessMask(node)))
			throw new InformException("Недостаточно прав для чтения данных запроса").detail(node.toLogString());

		// Reset so a repeated execute() does not keep the content of the previous call.
		queryContent = null;
		if (requestContent != null)
		{
			TaggedReader in = new TaggedReader(requestContent);
			while (in.getNextTag() != 0)
			{
				// When the tag repeats, the last one wins.
				if (in.getCurrentTag() == TAG_QUERY_CONTENT)
					queryContent = in.getRaw();
			}
		}
		if (queryContent == null)
			queryContent = MtdEngine.getNodeContent(nodeId);

		// Reset so a content without these tags gives null SQL and database 0.
		sql = null;
		databaseId = 0;
		TaggedReader in = new TaggedReader(queryContent);
		while (in.getNextTag() != 0)
		{
			switch (in.getCurrentTag())
			{
				case QueryConsts.TAG_QUERY_SQL:
					sql = in.getString();
					break;
				case QueryConsts.TAG_QUERY_DATABASE:
					// a node id is written as a double or as a reference with tag 151
					databaseId = in.getCurrentTagSize() == 8 ? in.getDouble() : in.getNodeID();
					break;
			}
		}
		// A missing or empty SQL text throws, so getSql() is never empty after a successful
		// execute().
		if (Strings.isVoid(sql))
			throw new InformException("Текст SQL запроса не сформирован").detail(node.toLogString());
	}

	public String getSql()
	{
		return sql;
	}

	/** The database of the query, 0 when the content names none. */
	public double getDatabaseId()
	{
		return databaseId;
	}

	/** The content of the query that was read. */
	public byte[] getQueryContent()
	{
		return queryContent;
	}
}
