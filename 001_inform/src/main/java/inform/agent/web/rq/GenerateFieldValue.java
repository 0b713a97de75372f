/*
 * Asks the value generators of one table to produce values for a list of its fields and returns
 * them as a JSON array. Each requested field contributes one generator entry built from its
 * descriptor. All entries run together under a script context that carries the owner, node and
 * uid, and their results are then interpreted. The host is closed in a finally block on every
 * path.
 */
package inform.agent.web.rq;

import inform.agent.FieldValueGenerator;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.SSContext;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class GenerateFieldValue extends AsmoServlet.WithSession {
    public GenerateFieldValue() {
        super(AsmoServlet.Type.JSON);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        resp.setCharacterEncoding("WINDOWS-1251");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Content-Type", "application/json");

        TableDescriptor td = TableDescriptor.get(Double.parseDouble(req.getParameter("table")));
        // field is a comma-separated list of field ids, so "3,7" gives [3, 7]; any item that is
        // not an integer throws NumberFormatException.
        String[] _fields = req.getParameter("field").split(",");
        int[] fields = new int[_fields.length];
        for (int i = 0; i < fields.length; i++)
            fields[i] = Integer.parseInt(_fields[i]);
        double ownerId = ValueCaster.toDouble(req.getParameter("owner"));
        int uid = ValueCaster.toInt(req.getParameter("uid"));

        SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 5, session);
        ssContext.ownerId = ownerId;
        ssContext.nodeId = td.getNodeId();
        ssContext.uid = uid;

        WebServerSideHost host = new WebServerSideHost(td.getNodeId(), session.user(), ((Request) req).getConnection());

        try {
            // The script context is set on the host before generation, so generators run with this
            // request's owner, node and uid.
            host.setSSContext(ssContext);

            FieldValueGenerator generators = new FieldValueGenerator(td.getNodeId(), -1);

            for (int fid : fields) {
                FieldDescriptor fd = td.getFieldDescriptor(fid);
                FieldValueGenerator.Generator gen = new FieldValueGenerator.Generator();

                gen.fieldId = fid;
                // Each entry records the field id, the field's auto-value generator code as an
                // int, and the generator name from the descriptor.
                gen.generator = fd.getAutoValueGenerator().toInt();
                gen.name = fd.getValueGeneratorName();

                generators.add(gen);
            }

            generators.generate(ssContext, host);
            // Results are read only after both generate and interpretResult have run.
            generators.interpretResult();

            PrintWriter w = resp.getWriter();

            w.append('[');
            boolean nc = false;
            // Each generator gives one array element: its string result if set, otherwise its
            // big-number result, otherwise the plain result, all serialized through JSON.toString.
            for (FieldValueGenerator.Generator g : generators) {
                if (nc) w.append(',');
                nc = true;
                if (g.stringResult != null)
                    w.append(JSON.toString(g.stringResult));
                else if (g.bigResult != null)
                    w.append(JSON.toString(g.bigResult));
                else
                    w.append(JSON.toString(g.result));
            }
            w.append(']');
        } finally {
            host.close();
        }
    }
}
