/*
 * Answers a JSON lookup request with up to 1024 distinct value/display pairs taken from one table
 * of the metadata tree. Query parameters choose the table ("t"), the value field ("v"), an
 * optional display field ("d"), an optional owner and an optional search "term". execute resolves
 * the descriptors, builds a SELECT DISTINCT over the two raw column names and streams each row as
 * {"v":...,"d":...}. A script context that carries the request's field and value is passed to the
 * query. The connection, statement and result set are closed in reverse order by nested finally
 * blocks.
 */
package inform.agent.web.rq;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.SSContext;
import inform.agent.web.AsmoServlet;
import inform.agent.web.Session;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.ajax.JSON;

public class GetDistinctValues extends AsmoServlet.WithSession {
	public GetDistinctValues() {
		super(Type.JSON);
	}

	protected void execute(final HttpServletRequest req, final HttpServletResponse resp, final Session session) throws Throwable {
		resp.setCharacterEncoding(TaggedWriter.ANSI.name());
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("Content-Type", "application/json");

		final String requestTable = req.getParameter("t");
		final double tableId = Long.parseLong(requestTable);
		final TableNode table = (TableNode)MtdEngine.getValidNode(tableId);
		final TableDescriptor descr = table.getDescriptor();
		final String requestField = req.getParameter("v");
		final FieldDescriptor fv = descr.getFieldDescriptor(Integer.parseInt(requestField));
		final String requestValue = req.getParameter("d");
		FieldDescriptor fd = fv, f;
		String d = requestValue;
		double ownerId;
		try {
			// A missing or unparsable owner falls back to 0 instead of failing the request.
			ownerId = ValueCaster.toDouble(req.getParameter("owner"));
		} catch (final Throwable e) {ownerId = 0;}
		// The display field starts as the value field. Without "d", the first STRING field
		// replaces it, and if the table has none, both columns of the query are the value field.
		if (d == null) {
			// Без поля отображения берётся первое строковое поле таблицы
			for (final Iterator<FieldDescriptor> itFields = descr.getFields().iterator(); itFields.hasNext();)
				if ((f = itFields.next()).getType() == DataType.STRING) {
					fd = f;
					break;
				}
		} else
			fd = descr.getFieldDescriptor(Integer.valueOf(requestValue));

		final DatabaseDescriptor dd = descr.getDatabaseDescriptor();
		final SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 2, session); {
			ssContext.ownerId = ownerId;
			ssContext.nodeId = tableId;
			// A newline is added only between parts that are present, so v=3 and d=5 give "field:
			// 3\nvalue: 5", while v=3 alone gives "field: 3".
			String sep = "";
			ssContext.script = "";
			if (!Strings.isVoid(requestField)) {
				ssContext.script += sep + "field: " + requestField;
				sep = "\n";
			}
			if (!Strings.isVoid(requestValue)) {
				ssContext.script += sep + "value: " + requestValue;
				sep = "\n";
			}
		}

		final StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT ").append(fv.getRawName()).append(',').append(fd.getRawName()).append(" FROM ");
		dd.appendTableRawName(descr.getRawName(), sql);
		final String term = req.getParameter("term");
		// The filter applies to the display column, and the term is bound as a statement parameter
		// rather than spliced into the SQL text.
		if (term != null) {
			sql.append(" WHERE upper(").append(fd.getRawName()).append(") LIKE ?");
		}

	    final DatabaseConnection connection = dd.connect((ServerSideHost)null, "WEB:GetDistinctValues");
	    try {
			final PreparedStatement statement = connection.prepareStatement(sql.toString());
			try {
				if (term != null)
					statement.setString(1, '%' + term.toUpperCase() + '%');

			    final PrintWriter w = resp.getWriter();
			    final ResultSet rs = statement.executeQuery(ssContext);
			    try {
			    	w.append('[');
			    	boolean nc = false;
			    	int rcount = 0;
			    	while(rs.next()) {
			    		// nc puts a comma before every object except the first, which keeps the
			    		// array valid JSON.
			    		if (nc)
			    			w.append(',');
			    		nc = true;
			      		w.append("{\"v\":").append(JSON.toString(rs.getString(1))).append(",\"d\":").append(JSON.toString(rs.getString(2))).append("}");
			      		// Reading stops once FETCH_LIMIT rows have been written, and the closing
			      		// bracket below is still appended.
			      		if (++rcount == FETCH_LIMIT)
			      			break;
			    	}
			    	w.append(']');
			    } finally {
			    	rs.close();
			    }
			} finally {
				statement.close();
			}
	    } finally {
	    	connection.close();
	    }
	}
	/**
	 * Caps the number of pairs returned in one response.
	 */
	static final private int FETCH_LIMIT = 1024;

}
