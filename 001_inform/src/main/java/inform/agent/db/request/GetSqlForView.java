/*
 * Builds a table descriptor from the request's node id and content and replies with its view SQL
 * under tag 25. Unlike GetSqlForTable, it involves no node lookup and no connection.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;

public class GetSqlForView extends Request {

	public GetSqlForView(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		TableDescriptor td = new TableDescriptor(getNodeID(), getRequestContent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(out);
		writer.putAnsi(25, td.getSqlForView());
		writer.flush();
		sendResult(out.internalBuffer(), out.size());
	}
}
