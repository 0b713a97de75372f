/*
 * Runs the script of a server-task node for a web session and answers with the node's output
 * parameters as JSON. The request names the node, an owner id and a uid for the script context,
 * optional input parameters as JSON, and an optional async id that selects the host constructor.
 * Resources are acquired in nesting order (Rhino context, script host, connection manager, task)
 * and released in reverse order in finally blocks. The script is loaded, given its inputs and
 * executed, then its onExecute function is called. If the connection manager still reports
 * modifications the request fails; otherwise the changes are committed before the response is
 * written.
 */
package inform.agent.web.rq;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.agent.NodeType;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.ServerTask;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.server.Request;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ExecuteScript extends AsmoServlet.WithSession {
    public ExecuteScript() {
        super(AsmoServlet.Type.JSON);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        // The response is JSON text encoded as WINDOWS-1251 and marked as not to be cached.
        resp.setCharacterEncoding("WINDOWS-1251");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Content-Type", "application/json");

        double requestOwner = ValueCaster.toDouble(req.getParameter("owner"));        
        int requestUid = ValueCaster.toInt(req.getParameter("uid"));
        // getValidNode resolves the node id, and only SERVER_TASK nodes may be run here.
        Node node = MtdEngine.getValidNode(Double.parseDouble(req.getParameter("node")));
        if (node.getType() != NodeType.SERVER_TASK)
            throw new IllegalArgumentException("ServerScript node expected");

        // The context passes the session's next request number, the owner id, the node id and the
        // uid to the script.
        SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 4, session);
        ssContext.ownerId = requestOwner;
        ssContext.nodeId = node.getId();
        ssContext.uid = requestUid;
        String asyncId = req.getParameter("async");
        // A Rhino context is entered for this thread; the outermost finally exits it after
        // everything else is closed.
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            AbstractConnection connection = ((Request) req).getConnection();
            // Without an async parameter the host is built from the session user; with one, it is
            // built from the whole session and that id.
            ScriptServerSideHost ssHost = asyncId == null ? new ScriptServerSideHost(node.getId(), session.user(), connection) :
                                                            new ScriptServerSideHost(node.getId(), session, asyncId, connection);
            ssHost.setSSContext(ssContext);
            try {
                AbstractConnectionManager dbManager = ConnectionManager.capture(-1, ssHost, "rq:ExecuteScript");
                try {
                    ServerTask task = new ServerTask(ssContext, node.getId(), ssHost, dbManager, null);
                    try {
                        // The top-level scope is created before load and stored on the host, which
                        // exposes it through getTopLevelScope.
                        ScriptableObject topLevelScope = ScriptableRequest.createTopLevelScope(cx, task, ssHost, dbManager);

                        ssHost.setTopLevelScope(topLevelScope);

                        task.load();

                        // parameters is a JSON array of [id, value] pairs: null clears the
                        // parameter, any JSON object marks it ignored, and anything else is stored
                        // as the raw value. For example, [[1,5],[2,null],[3,{}]] sets 1 to 5,
                        // clears 2 and ignores 3.
                        String prms = req.getParameter("parameters");
                        if (prms != null) {
                            ParametersList plist = task.getParameters();

                            for (Object pbi : (Object[])JSON.parse(prms)) {
                                Object[] pb = (Object[])pbi;
                                int pid = ValueCaster.toInt(pb[0]);
                                Parameter p = plist.get(pid);
                                Object value = pb[1];

                                if (value == null)
                                    p.clear();
                                else if (value instanceof Map)
                                    p.setIgnore();
                                else
                                    p.setRawValue(value);
                            }
                        }

                        // The parent scope and constants are set only after the inputs are
                        // applied. The script body runs before its onExecute handler, which is
                        // then called by name with no arguments.
                        task.setParentScope(topLevelScope);
                        ssHost.setConstants(task.getConstants());
                        task.executeScript(cx);
                        // A missing or empty handler name fails the request.
                        if (task.getOnExecute() == null || task.getOnExecute().length() <= 0)
                            throw new InformException("Не назначен обработчик события onExecute для "+node.toLogString());
                        ScriptableObject.callMethod(task, task.getOnExecute(), new Object[0]);

                        // Pending modifications fail the request with a message naming each
                        // distinct table node id once. The delimiter starts as a space and then
                        // becomes a comma, so ids 10 and 12 give " 10,12".
                        if (dbManager.hasModifications()) {
                            StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
                            message.append(node.toLogString());
                            DoubleSet dsids = new DoubleSet();
                            char delimiter = ' ';
                            for (Row r : dbManager.getModifiedRows())
                                dsids.add(r.getTableDescriptor().getNodeId());
                            if (dsids.size() > 1)
                                message.append("в таблицах ");
                            else
                                message.append("в таблице ");
                            for (Cursor.Double c : dsids) {
                                message.append(delimiter).append(NumberConverter.doubleToString(c.value));
                                delimiter = ',';
                            }
                            throw new InformException(message.toString());
                        }
                        // Commit runs only when nothing is pending, and before any output is
                        // written.
                        dbManager.commit();

                        PrintWriter w = resp.getWriter();

                        // The output looks like {"parameters":{"1":5,"3":{}}}: only parameters
                        // flagged as return values appear, keyed by id as a string, and nc puts
                        // commas between entries.
                        w.append("{\"parameters\":{");

                        boolean nc = false;
                        for (Parameter p : task.getParameters().values()) {
                            if (!p.returnValue()) continue;

                            if (nc) w.append(',');
                            nc = true;

                            w.append('"').append(Integer.toString(p.getId())).append('"');
                            w.append(':');

                            // Ignored parameters are written as an empty object, the same form the
                            // request uses to mark them.
                            if (p.getIsIgnored()) {
                                w.append("{}");
                                continue;
                            }

                            DataType t = p.getDataType();
                            Object v = p.getRawValue();

                            // An array value becomes a JSON array, with each element converted
                            // according to the parameter's type.
                            if (v instanceof Object[]) {
                                boolean _nc = false;

                                w.append('[');
                                for (Object av : (Object[]) v) {
                                    if (_nc) w.append(',');
                                    _nc = true;
                                    storeParameterValue(w, t, av);
                                }
                                w.append(']');
                            }
                            else
                                storeParameterValue(w, t, v);
                        }

                        w.append("}}");
                    } finally {
                        // Closing runs in reverse order of acquisition: the task, then the
                        // connection manager, then the host, then the Rhino context.
                        task.close();
                    }
                } finally {
                    dbManager.release();
                }
            } finally {
                ssHost.close();
            }
        } finally {
            Context.exit();
        }
    }


    /**
     * Writes one value as JSON according to the parameter's type: null as null, numeric and id
     * types as numbers, DATE_TIME as a number unless it is a DateTimeInterval, text and BIG_NUMBER
     * as quoted strings, and BOOLEAN as true or false. Any other type throws.
     */
    private static void storeParameterValue(Appendable out, DataType type, Object value) throws Throwable {
        if (value == null)
            out.append("null");
        else
            switch(type) {
            case FLOAT: case DIRECTORY: case INTERVAL:
            case METATREE_NODE: case PRIMARY_KEY:
            case INTEGER:
                out.append(ValueCaster.toNumber(value).toString());
                break;
            case DATE_TIME:
                if (value instanceof DateTimeInterval)
                    throw new UnsupportedOperationException("DateTimeInterval");
                out.append(ValueCaster.toNumber(value).toString());
                break;
            case UNICODE: case BIG_NUMBER: case STRING:
                out.append(JSON.toString(ValueCaster.toString(value)));
                break;
            case BOOLEAN:
                out.append(ValueCaster.toBoolean(value) ? "true" : "false");
                break;
            default:
                throw new UnsupportedOperationException("Unsupported parameter type:"+type);
            }
    }


    /**
     * Script host that also keeps the top-level scope and the constants set by execute, and
     * reports the SSContext set on it as its root context.
     */
    private static class ScriptServerSideHost extends WebServerSideHost implements ScriptableHost {
        Scriptable  topLevelScope;
        Constants   constants;

        ScriptServerSideHost(double nodeId, Session.User user, AbstractConnection connection) {
            super(nodeId, user, connection);
        }

        ScriptServerSideHost(double nodeId, Session session, String asyncId, AbstractConnection connection) {
            super(nodeId, session, asyncId, connection);
        }

        public Scriptable getTopLevelScope() { return topLevelScope; }
        public void setTopLevelScope(Scriptable topLevelScope) { this.topLevelScope = topLevelScope; }

        public Constants getConstants() { return constants; }
        public void setConstants(Constants constants) { this.constants = constants; }

        @Override
        public SSContext getRootContext() {
            return getSSContext();
        }
    }
}
