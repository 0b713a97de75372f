package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.schema.DbScheme;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.DatabaseNode;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * Checks that the agent can work with the database of the connection node of the request: its
 * kind is one the agent supports, a connection opens, and the scheme of the description exists
 * there (tables are looked up and created in it). Answers what the server reports of itself
 * (TAG_CDC_PRODUCT_NAME, TAG_CDC_PRODUCT_VERSION); a failed check is an error naming the reason.
 */
public class CheckDatabaseCompatibility extends Request
{
	public static final int TAG_CDC_PRODUCT_NAME = 1;
	public static final int TAG_CDC_PRODUCT_VERSION = 2;

	public CheckDatabaseCompatibility(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable
	{
		// The node must be a connection node. Reading its descriptor rejects a database kind the
		// agent does not support.
		DatabaseNode node = getNode(getNodeID(), DatabaseNode.class);
		checkAccess(node, AccessMask.READ);
		// An unsupported kind fails here.
		DatabaseDescriptor dd = node.getDescriptor();

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		DatabaseConnection connection = dd.connect(this, "rq:CheckDatabaseCompatibility");
		try
		{
			// The check only reads the catalog.
			connection.markAsReadonly();
			DbScheme scheme = connection.openScheme();
			String name = dd.getScheme();
			// A description without a scheme name uses the default scheme of the connection, so
			// there is nothing to look for.
			if (name != null && !hasScheme(scheme, dd.getDatabaseType(), name))
				throw new InformException("В базе данных нет схемы \"" + name + '"').detail(dd.getLogConnectionString(null));
			out.putAnsiIf(TAG_CDC_PRODUCT_NAME, scheme.metadata.getDatabaseProductName());
			out.putAnsiIf(TAG_CDC_PRODUCT_VERSION, scheme.metadata.getDatabaseProductVersion());
		}
		finally
		{
			connection.close();
		}
		result.sendResult();
	}

	/**
	 * MySQL keeps the schemes of the other servers as databases (catalogs).
	 */
	private static boolean hasScheme(DbScheme scheme, DatabaseType type, String name) throws Exception
	{
		DatabaseMetaData md = scheme.metadata;
		// Both result sets hold the name in column 1: TABLE_CAT from getCatalogs, TABLE_SCHEM from
		// getSchemas.
		ResultSet rs = type == DatabaseType.MYSQL ? md.getCatalogs() : md.getSchemas();
		try
		{
			// Names go through nameFromDb and isNamesEquals, so the name rules of the scheme apply
			// rather than an exact string match.
			while (rs.next())
				if (scheme.isNamesEquals(scheme.nameFromDb(rs.getString(1)), name))
					return true;
		}
		finally
		{
			// Closed also when a match returns early.
			rs.close();
		}
		return false;
	}
}
