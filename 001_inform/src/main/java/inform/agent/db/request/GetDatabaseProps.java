package inform.agent.db.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.DatabaseNode;

import java.sql.DatabaseMetaData;

/**
 * Properties of the database of the connection node of the request, as the agent sees them:
 * kind, server, login and scheme in effect (tags as in the node content), the caption of the kind,
 * and what the server and the JDBC driver report of themselves. The password is never sent.
 */
public class GetDatabaseProps extends Request
{
	public static final int TAG_DBP_KIND = 1;
	public static final int TAG_DBP_SERVER = 2;
	public static final int TAG_DBP_USER = 3;
	public static final int TAG_DBP_SCHEME = 5;
	public static final int TAG_DBP_CAPTION = 10;
	public static final int TAG_DBP_PRODUCT_NAME = 11;
	public static final int TAG_DBP_PRODUCT_VERSION = 12;
	public static final int TAG_DBP_DRIVER_NAME = 13;
	public static final int TAG_DBP_DRIVER_VERSION = 14;

	public GetDatabaseProps(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable
	{
		DatabaseNode node = getNode(getNodeID(), DatabaseNode.class);
		// READ access to the connection node is enough.
		checkAccess(node, AccessMask.READ);
		DatabaseDescriptor dd = node.getDescriptor();

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		// These are taken from the descriptor before connecting. If the connection fails, none of
		// them is sent, because the error replaces the whole answer.
		out.putInt32(TAG_DBP_KIND, dd.getDatabaseType().kind);
		out.putAnsi(TAG_DBP_CAPTION, dd.getDatabaseType().caption);
		out.putAnsiIf(TAG_DBP_SERVER, dd.getServer());
		out.putAnsiIf(TAG_DBP_USER, dd.getUserName());
		// No tag for the password is ever written.
		out.putAnsiIf(TAG_DBP_SCHEME, dd.getScheme());

		DatabaseConnection connection = dd.connect(this, "rq:GetDatabaseProps");
		try
		{
			// The connection only reads metadata, so it is marked read-only.
			connection.markAsReadonly();
			DatabaseMetaData md = connection.openScheme().metadata;
			out.putAnsiIf(TAG_DBP_PRODUCT_NAME, md.getDatabaseProductName());
			out.putAnsiIf(TAG_DBP_PRODUCT_VERSION, md.getDatabaseProductVersion());
			out.putAnsiIf(TAG_DBP_DRIVER_NAME, md.getDriverName());
			out.putAnsiIf(TAG_DBP_DRIVER_VERSION, md.getDriverVersion());
		}
		finally
		{
			// Closed in finally, even if the driver fails to report its metadata.
			connection.close();
		}
		result.sendResult();
	}
}
