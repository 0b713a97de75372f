/*
 * Serves two views depending on the "nodes" request parameter. With it, the servlet reads nodes of
 * selected types from the metabase and keeps those under the user's root node. It resolves them to
 * real nodes, sorts them by name and writes a JSON array of id/name pairs for those the user may
 * access. Without it, the servlet redirects to a configured start node or renders the HTML page
 * TestServlet.html with its title and type filter filled in. The metabase connection and result
 * set are closed in finally blocks, in reverse order of opening.
 */
package inform.agent.web;

import inform.adt.collections.DoubleHash;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet extends AsmoServlet.WithSession {
    public TestServlet() {
        super(AsmoServlet.Type.HTML);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        // The no-cache header is set before branching, so both the JSON and the HTML or redirect
        // responses carry it.
        resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
        Session.User user = session.user();
        if (req.getParameter("nodes") != null) {
            resp.setHeader("Content-Type", "application/json; charset=windows-1251");
            resp.setCharacterEncoding("WINDOWS-1251");
            DatabaseConnection connection = DatabaseDescriptor.getMetabase().connect((ServerSideHost) null, "TestServlet");
            try {
                // The query also returns type-2 nodes, but the switch below keeps only real nodes
                // of types 14, 45, 56 and 60. A type-2 row survives only if its real node has one
                // of those types.
                ClosableResult crs = MetadataNodeReader.getResultSetForTypedNode(null, new int[]{14, 56, 60, 45, 2}, connection,  false);
                try {
                    ResultSet rs = crs.getResultSet();
                    int idxId = rs.findColumn("ID");
                    // Matching nodes are collected here, then copied into an array so they can be
                    // sorted.
                    DoubleHash<Node> hnodes = new DoubleHash<Node>();
                    MtdCache mtdCache = MtdEngine.getMtdCache();
                    double userRoot = user.rootNodeId();
                    while (rs.next()) {
                        Node n = MtdEngine.getNode(rs.getDouble(idxId));
                        // The subtree test runs on the node as read, before getRealNode, so a node
                        // counts by its own position under the user's root.
                        if (!n.isChildOf(userRoot, mtdCache))
                            continue;
                        n = n.getRealNode();
                        switch (n.getType()) {
                            case 14:
                            case 45:
                            case 56:
                            case 60:
                                hnodes.add(n);
                                break;
                        }
                    }
                    Node[] fnodes = new Node[hnodes.size()];
                    int idx = 0;
                    for (Node n : hnodes) {
                        fnodes[idx++] = n;
                    }
                    // The sort ignores case, so "beta" comes before "Gamma".
                    Arrays.sort(fnodes, new Comparator<Node>() {
                        public int compare(Node o1, Node o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });
                    PrintWriter w = resp.getWriter();
                    w.append('[');
                    // nc records whether an element was already written, so commas go only between
                    // elements; if no node passes the access check, the output is "[]".
                    boolean nc = false;
                    for (Node n : fnodes) {
                        n = n.getRealNode();
                        Acl acl = Security.acl((BasicNode) n);
                        // The same access bit as the SOAP endpoint (0x8000000) decides whether a
                        // node is listed.
                        if ((user.accessMask(acl) & 0x8000000) != 0) {
                            if (nc)
                                w.append(',');
                            nc = true;
                            // "%.0f" prints the double id without a fraction (123.0 becomes
                            // "123"), and the name goes through JSON.toString to become a quoted
                            // JSON string.
                            w.append("{\"id\":").format("%.0f", n.getId()).append(",\"name\":")
                                    .append(JSON.toString(n.getName())).append('}');
                        }
                    }
                    w.append(']');
                } finally {
                    crs.close();
                }
            } finally {
                connection.close();
            }
        } else {
            // The start node is the user node's webStartNodeId, falling back to the server
            // descriptor's webDefaultNode; zero means none is set.
            double startupNode = user.node().webStartNodeId();
            if (startupNode == 0)
                startupNode = MtdEngine.serverNode().descriptor().webDefaultNode;
            if (startupNode != 0) {
                // The id is cast to long for the URL, so 42.0 redirects to root()+"/node/42".
                resp.sendRedirect(root()+"/node/"+(long)startupNode);
            } else {
                resp.setHeader("Content-Type", "text/html; charset=windows-1251");
                resp.setHeader("X-UA-Compatible", "IE=edge,chrome=1");
                resp.setCharacterEncoding("WINDOWS-1251");
                String html = Resource.asString(TestServlet.class, TestServlet.class.getSimpleName() + ".html", root());
                String title = Ini.AgentName;
                // The separator is added only when the agent name is non-empty, so an empty name
                // gives just "Дерево метаданных" ("Metadata tree").
                if (!title.isEmpty())
                    title += " - ";
                title += "Дерево метаданных";
                // "{{TITLE}}" gets the raw title text, while the quoted "{TITLE}" and
                // "{MT_FILTER}" placeholders are replaced by JSON literals: a string for the title
                // and an int array for the type filter.
                html = html.replace("{{TITLE}}", title);
                html = html.replace("\"{TITLE}\"", JSON.toString(title));
                html = html.replace("\"{MT_FILTER}\"", JSON.toString(new int[]{14, 18, 54, 56, 60, 45, 42}));
                PrintWriter w = resp.getWriter();
                w.append(html);
            }
        }
    }
}
