package inform.agent.scripts;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.scripts.sql.QueryConsts;

/**
 * SQL текст узла запроса (запрос 505): the node of the header is the query; the content is read
 * by GetQueryNodeSql. Answers the SQL text with tag QueryConsts.TAG_QUERY_RESULT_SQL_TEXT.
 */
public class GetSqlQueryNodeRequest extends Request
{
	public GetSqlQueryNodeRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		// The request content is handed over before execute, because GetQueryNodeSql reads the
		// query from it.
		GetQueryNodeSql query = new GetQueryNodeSql(getNodeID(), client());
		query.setRequestContent(getRequestContent());
		query.execute();

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		out.putString(QueryConsts.TAG_QUERY_RESULT_SQL_TEXT, query.getSql());
		// Flushed before sending so every tagged value is in the buffer. Only the first size()
		// bytes of internalBuffer are sent.
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}
}
