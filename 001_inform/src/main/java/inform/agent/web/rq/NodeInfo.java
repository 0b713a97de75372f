/*
 * Returns a JSON array describing the metadata nodes listed in the comma-separated "nodes"
 * parameter. It skips each node that is missing or that the session user neither owns nor may
 * read. The "options" bit mask selects which properties follow the id: name, image, fio, path and
 * type. When a "children" parameter is sent, options is not read and stays 0, and each entry gets
 * a "ch" list of readable child ids instead, optionally narrowed by the numbers in "children",
 * which are passed to getChildren as a BitSet. One metabase connector serves all child lookups and
 * is closed in finally.
 */
package inform.agent.web.rq;

import inform.adt.collections.DoubleList;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.mtd.request.GetNodeInfo;
import inform.agent.net.Security;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;

import java.io.PrintWriter;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NodeInfo extends AsmoServlet.WithSession {
	public NodeInfo() {
		super(Type.JSON);
	}

	protected void execute(final HttpServletRequest request, final HttpServletResponse response, final Session session) throws Throwable {
		final Session.User user = session.user();
		response.setCharacterEncoding("WINDOWS-1251");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/json");

		final String nodes = request.getParameter("nodes");
		int options = 0;
		final String children = request.getParameter("children");
		BitSet filter = null;
		// Without "children", "options" must be present and numeric, or parseInt throws. For
		// example, options=9 (1|8) writes the name and the path.
		if (children == null)
			options = Integer.parseInt(request.getParameter("options"));
		else if (!children.isEmpty()) {
			filter = new BitSet();
			for(final String tid : children.split(","))
				filter.set(Integer.parseInt(tid));
		}
		final PrintWriter w = response.getWriter();
		boolean nc = false;
		final Connector.Metabase metabaseConnector = new Connector.Metabase("wrq:NodeInfo");
		try {
			w.append('[');
			for(final String n : nodes.split(",")) {
				final double nodeId = Double.parseDouble(n);
				Node node = MtdEngine.getNode(nodeId);
				if (node == null)
					node = VirtualUser.getUser(nodeId);
				if (node != null) {
					if (node.getOwnerId() != user.id() && AccessMask.accessDenied(AccessMask.READ, user.accessMask(Security.acl(node))))
						continue;
					// nc adds a comma before every written entry except the first, because skipped
					// nodes leave gaps in the input list.
					if (nc)
						w.append(',');
					nc = true;
					w.append("{\"id\":").append(JSON.toString(node.getId()));
					if ((options & O_NAME) != 0)
						w.append(",\"name\":").append(JSON.toString(node.getName()));
					if ((options & O_IMAGE) != 0) {
						// The image falls back from the node to its real node, and then to the
						// NT2IMG entry for the real node's type when that type is within the
						// table. A final 0 means no "image" key is written.
						int img = node.getUiImageId();
						if (img == 0) {
							final BasicNode rn = node.getRealNode();
							img = rn.getUiImageId();
							if (img == 0) {
								final int nt = rn.getType();
								if (nt < NT2IMG.length)
									img = NT2IMG[nt];
							}
						}
						if (img != 0)
							w.append(",\"image\":").append(JSON.toString(img));
					}
					if ((options & O_FIO) != 0)
						if (node instanceof UserNode) {
							final UserNode.Props p = ((UserNode)node).props();
							if (p != null)
								w.append(",\"fio\":").append(JSON.toString(p.getFio()));
						}
					if ((options & O_PATH) != 0) {
						final double rootNodeId = user.rootNodeId();
						double[] path = node.getNodeIDPath(rootNodeId);
						// When the node's path does not start at the user's root, a symlink path
						// from that root is requested, and the plain path is kept if that returns
						// null.
						if (path[0] != rootNodeId) {
							final double[] symPath = GetNodeInfo.getSymlinkPath(rootNodeId, path, 32);
							if (symPath != null)
								path = symPath;
						}
						w.append(",\"path\":").append(JSON.toString(path));
					}
					if ((options & O_TYPE) != 0)
						w.append(",\"type\":").append(JSON.toString(node.getType()));
					if (children != null) {
						final DoubleList ids = new DoubleList(0);
						for(final double cid : node.getRealNode().getChildren(metabaseConnector, filter)) {
							final Node cn = MtdEngine.getNode(cid);
							final BasicNode cr = cn.getRealNode();
							final int mask = user.accessMask(Security.acl(cr));
							// Children pass the same rule as the listed nodes, checked against the
							// real child node's owner and ACL.
							if (cr.getOwnerId() == user.id() || !AccessMask.accessDenied(AccessMask.READ, mask))
								ids.add(cid);
						}
						w.append(",\"ch\":").append(JSON.toString(ids.toArray()));
					}
					w.append('}');
				}
			}
			w.append(']');
		} finally {
			metabaseConnector.close();
		}
	}
	// Изображение по умолчанию для каждого типа узла
	static private final int[] NT2IMG = {
		2,
		15,
		5,
		12,
		14,
		0,
		18,
		23,
		24,
		28,
		3,
		4,
		6,
		0,
		7,
		9,
		11,
		2001,
		16,
		17,
		19,
		2501,
		20,
		21,
		22,
		25,
		26,
		4100,
		0,
		4102,
		4105,
		4106,
		27,
		4107,
		0,
		0,
		0,
		0,
		0,
		0,
		6100,
		7100,
		31,
		43,
		44,
		45,
		46,
		2301,
		48,
		49,
		2206,
		0,
		0,
		0,
		51,
		0,
		53
	};

	static private final int O_NAME = 1;
	static private final int O_IMAGE = 2;
	static private final int O_FIO = 4;
	static private final int O_PATH = 8;
	static private final int O_TYPE = 16;
}
