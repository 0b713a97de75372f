/*
 * Replaces one node id with another in the dependencies of a set of nodes, then stores and
 * announces the nodes that changed. The request holds the id to replace, its replacement and then
 * the nodes to examine. Each node goes through NodeDependeceEngine.replaceNodeId, and every node
 * it returns has its id added to a notification buffer. BasicNode instances are staged on one
 * shared ModifyNodeArg and applied together by MtdEngine.updateNodes. Other nodes are written one
 * at a time through MetadataNodeReader.updateNodeTransact. After the connector closes, the
 * metadata cache is invalidated and the buffered ids go out as a change notification.
 */
package inform.agent.mtd.request;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.AlertingEngine;

import java.util.ArrayList;

public class ReplaceNodeDependencies extends Request {
	private static final int TAG_NODE_ID = 1;
	public ReplaceNodeDependencies(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
	}
	@Override
	public void execute() throws Throwable {
		TaggedReader in = createRequestContentReader();
		// The first two values are read in fixed order: the id being replaced, then its
		// replacement.
		double sourceId = in.getDouble(TAG_NODE_ID);
		double replaceId = in.getDouble(TAG_NODE_ID);
		DoubleSet nodes = new DoubleSet();
		while(in.next())
			nodes.add(in.getDouble(TAG_NODE_ID));
		ByteArrayOutputStream notification = new ByteArrayOutputStream();
		TaggedWriter notificationOut = new TaggedWriter(notification);
		ArrayList<NodeDependeceEngine.ReplacedNode> replacedNodes = new ArrayList<NodeDependeceEngine.ReplacedNode>();
		for(Cursor.Double nodeId : nodes) {
			NodeDependeceEngine.ReplacedNode node = NodeDependeceEngine.replaceNodeId(nodeId.value, sourceId, replaceId);
			// A null result is skipped, so only returned nodes are modified and announced.
			if(node != null) {
				replacedNodes.add(node);
				// The id is buffered under tag 3 and is sent only at the end, once all database
				// work has succeeded.
				notificationOut.putDouble(3, node.node.getId());
				}			
			} 
		// With nothing replaced, the request answers at once, and no connection, cache
		// invalidation or notification follows.
		if(replacedNodes.isEmpty()) {
			sendResult();
			return;
		}
		// One NodeChanges instance is reused for every non-basic node and is cleared before each
		// use, so values from the previous node do not carry over.
		MetadataNodeReader.NodeChanges changes = new MetadataNodeReader.NodeChanges();
		Connector.Metabase connector = new Connector.Metabase();
		try {
			// This argument gathers every BasicNode modification, and updateNodes applies them
			// after the loop.
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED, security());
			arg.userId = getUserID();
			arg.sessionId = getSessionID();
			for(NodeDependeceEngine.ReplacedNode rNode : replacedNodes) {
				if(rNode.node instanceof BasicNode) {
					BasicNode node = arg.modifyNode((BasicNode)(rNode.node));
					// A pinned node is unpinned before its attributes or content change.
					if(node.getPinId() != 0)
						node.Unpin();
					// modification time is truncated to whole seconds
					long seconds = System.currentTimeMillis() / 1000;
					// For example, 12345678 ms becomes 12345 s and is stored as 12345000 ms.
					arg.contentModificationTime = seconds * 1000;
					if(rNode.attributes != null)
						node.changeNodeAttributes(arg.sessionId, rNode.attributes, arg.contentModificationTime);
					if(rNode.content != null)
						node.setContent(rNode.content, arg);
					}
				else {
					changes.clear();
					if(rNode.attributes != null) {
						changes.setRawAttributes(rNode.attributes);
						changes.setModificationAttributeTime(System.currentTimeMillis());
						}
					if(rNode.content != null) {
						changes.setContent(rNode.content);
						changes.setModificationContentTime(System.currentTimeMillis());
						changes.setModificationUserId(rNode.node.getModificationUserId());
						}
					// A node with neither attributes nor content gets no database write.
					if(rNode.attributes == null && rNode.content == null)
						continue;
					changes.setReplId(0);
					changes.setReplNodeId(0);
					// Unlike the BasicNode path, this write happens right away on the shared
					// connection.
					MetadataNodeReader.updateNodeTransact(ssContext, changes, rNode.node.getId(), getUserID(), getSessionID(), null, rNode.node.getType(), connector.connection());
					}
				} 
			try{
				MtdEngine.updateNodes(ssContext, arg);
				} 
			finally {
				}
			}
		finally {
			// The connector is closed even when an update throws; the exception then skips the
			// invalidation and notification below.
			connector.close();
			}
		 MtdEngine.invalidate();
		 AlertingEngine.sendChangeNotification(null, notification.internalBuffer(), notification.size(), 0);
		}
	}
