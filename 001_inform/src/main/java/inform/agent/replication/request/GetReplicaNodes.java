package inform.agent.replication.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.replication.ReplTags;
import inform.agent.replication.Replication;

/**
 * Lists the nodes that the replication node of the request takes: metadata nodes under
 * TAG_RR_CONTENT_REPLICATED_NODE, tables with data under TAG_RR_DATA_REPLICATED_NODE, followed by
 * their data filter and fields when the content has TAG_RR_INCLUDE_FILTER.
 */
public class GetReplicaNodes extends Request {

	public GetReplicaNodes(RequestHeader rq) {
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable {
		boolean needIncludeFilter = false;
		TaggedReader in = createRequestContentReader();
		// Only whether TAG_RR_INCLUDE_FILTER is present matters; other tags and their values are
		// skipped.
		while (in.getNextTag() != 0) {
			if (in.getCurrentTag() == ReplTags.TAG_RR_INCLUDE_FILTER) needIncludeFilter = true;
		}
		double replNodeId = getNodeID();
		Node node = MtdEngine.getNode(replNodeId);
		// 22 - узел репликации
		if (node == null || node.getType() != NodeType.REPLICA) {
			// An unknown node, or one of another type, is reported with its id before any result
			// is built.
			MtdEngine.throwDetailError("Не найден узел репликации", replNodeId);
		}
		RequestResult result = new RequestResult(this);
		Replication replication = new Replication(ssContext, this, replNodeId, null);
		try {
			replication.getReplicaNodes(result.getWriter(), needIncludeFilter);
		} finally {
			// Closed even when listing fails; the result is sent only after a complete listing.
			replication.close();
		}
		result.sendResult();
	}
}
