package inform.agent.web.rq;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Security;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.libs.GeoLibrary;
import inform.agent.web.AsmoServlet;
import inform.agent.web.HttpServer;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Records of a table for the web client, selected as the tagged record requests select them
 * (SqlGenerator). Parameters: t - table, f - search node, limit - fetch limit, owner, uid.
 * Answer: {"fields":[field ids],"records":[[record id, values of the fields...],...]}; dates are
 * numbers (days), geometry is EWKT text ("SRID=4326;POINT(30.5 59.9)"), as commitRecords takes it;
 * blobs are not sent (null; see blobData).
 */
public class FetchRecords extends AsmoServlet.WithSession {
	private static final int TAG_TABLE = 5;
	private static final int TAG_FETCH_LIMIT = 23;
	private static final int TAG_SEARCH_NODE = 31;

	/** Access to the table data. */
	private static final int DATA_ACCESS_MASK = AccessMask.READ_DATA;

	public FetchRecords() {
		super(Type.JSON);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
		resp.setCharacterEncoding("WINDOWS-1251");
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("Content-Type", "application/json");

		double tableId = Double.parseDouble(req.getParameter("t"));
		String f = req.getParameter("f");
		double findId = f == null || f.isEmpty() ? 0 : Double.parseDouble(f);
		String limit = req.getParameter("limit");

		Session.User user = session.user();
		BasicNode node = MtdEngine.getValidNode(tableId).getRealNode();
		if ((user.accessMask(Security.acl(node)) & DATA_ACCESS_MASK) == 0)
			throw new InsufficientPrivilegiesException();

		SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), HttpServer.REQUEST_FETCH_RECORDS, session);
		ssContext.nodeId = findId != 0 ? findId : tableId;
		ssContext.tableId = tableId;
		ssContext.ownerId = ValueCaster.toDouble(req.getParameter("owner"));
		ssContext.uid = ValueCaster.toInt(req.getParameter("uid"));

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		out.putDouble(TAG_TABLE, tableId);
		if (limit != null && !limit.isEmpty())
			out.putInt32(TAG_FETCH_LIMIT, Integer.parseInt(limit));
		if (findId != 0)
			out.putDouble(TAG_SEARCH_NODE, findId);
		out.flush();

		WebServerSideHost host = new WebServerSideHost(tableId, user, ((Request) req).getConnection());
		try {
			host.setSSContext(ssContext);
			SqlGenerator generator = new SqlGenerator(host);
			generator.setTableId(tableId);
			generator.setConstants(new Constants(user.id()));
			GeneratedSql sql = generator.getGeneratedSql(SqlGenerator.Method.DEFAULT, -500, content.toByteArray());
			if (sql.isHasError())
				throw new InformException(sql.getError()).detail(sql.getErrorDetailing());

			PrintWriter w = resp.getWriter();
			if (sql.isEmptyDataset()) {
				w.append("{\"fields\":[],\"records\":[]}");
				return;
			}
			TableDescriptor td = TableDescriptor.get(tableId);
			List<FieldDescriptor> columns = columns(td);
			FieldDescriptor recordId = td.getRecordIdField();

			ConnectionManager connectionManager = ConnectionManager.capture(-1, host, "web:FetchRecords");
			try {
				DatabaseConnection connection = connectionManager.getConnection(td.getDbId(), "web:FetchRecords");
				if (!connectionManager.isPersonalSession())
					connection.markAsReadonly();
				PreparedStatement statement = connection.prepareStatement("web:FetchRecords", sql.getSqlText());
				try {
					statement.setQueryTimeout();
					sql.setParametersTo(statement);
					ResultSet rs = statement.executeQuery(ssContext);
					try {
						w.append("{\"fields\":[");
						boolean nc = false;
						for (FieldDescriptor fd : columns) {
							if (fd.getIndex() >= td.getFields().size())
								continue;
							if (nc)
								w.append(',');
							nc = true;
							w.append(Integer.toString(fd.getId()));
						}
						w.append("],\"records\":[");
						nc = false;
						while (!host.isCancelled() && rs.next()) {
							if (nc)
								w.append(',');
							nc = true;
							StringBuilder values = new StringBuilder();
							Object id = null;
							int col = 0;
							for (FieldDescriptor fd : columns) {
								String v = value(rs, ++col, fd);
								if (fd == recordId)
									id = v;
								if (fd.getIndex() < td.getFields().size())
									values.append(',').append(v);
							}
							w.append('[').append(id == null ? "null" : id.toString()).append(values).append(']');
						}
						w.append("]}");
					} finally {
						rs.close();
					}
				} finally {
					statement.close();
				}
				connectionManager.commit();
			} finally {
				connectionManager.release();
			}
		} finally {
			host.close();
		}
	}

	/**
	 * The columns SqlGenerator selects, in its order: the implicit record id of an internal table
	 * first, then the stored fields.
	 */
	private static List<FieldDescriptor> columns(TableDescriptor td) {
		List<FieldDescriptor> result = new ArrayList<FieldDescriptor>();
		FieldDescriptor recordId = td.getRecordIdField();
		if (recordId != null && recordId.getIndex() >= td.getFields().size())
			result.add(recordId);
		for (FieldDescriptor fd : td.getFields())
			if (!fd.isAbstract())
				result.add(fd);
		return result;
	}

	/** The value of the column as JSON text. */
	private static String value(ResultSet rs, int col, FieldDescriptor fd) throws Exception {
		String v;
		switch (fd.getType()) {
			case BOOLEAN:
				v = JSON.toString(rs.getBoolean(col));
				break;
			case PRIMARY_KEY:
			case INTEGER:
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
				v = JSON.toString(rs.getAsDouble(col));
				break;
			case DATE_TIME:
				v = JSON.toString(rs.getDateTime(col));
				break;
			case BLOB:
				return "null";
			case GEOMETRY:
				Geometry g = rs.getGeometry(col);
				return g == null ? "null" : JSON.toString(GeoLibrary.toEWKT(g));
			default:
				v = JSON.toString(rs.getString(col));
				break;
		}
		return rs.wasNull() ? "null" : v;
	}
}
