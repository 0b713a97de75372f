package inform.agent.replication.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.replication.NodeCrc;

/**
 * Compares the checksums of nodes sent by another server (NodeCrc.store entries) with those of the
 * same nodes here; each node that differs is answered by NodeCrc.storeDifference, the tag telling
 * whether the node, its child list or both differ.
 */
public class GetMetadataNodeDifference extends Request {

	public GetMetadataNodeDifference(RequestHeader rq) {
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable {
		TaggedReader in = createRequestContentReader();
		RequestResult result = new RequestResult(this, 8192);
		NodeCrc remote = new NodeCrc(ssContext);
		NodeCrc local = new NodeCrc(ssContext);
		Connector.Metabase connector = new Connector.Metabase("rq:GetMetadataNodeDifference");
		try {
			DatabaseConnection connection = connector.connection();
			while (in.next()) {
				// Heartbeat for each node, since the list can be long.
				idle();
				remote.load(in);
				// The local side is reloaded for the same node and takes the children flag of the
				// remote entry, so both checksums cover the same parts.
				local.reset(remote.getNodeId(), remote.isHasChildrenCrc(), connection);
				local.storeDifference(remote, result.getWriter());
				// Part of the answer is sent once enough has built up (4032), so a long list does
				// not have to be held whole.
				result.sendChunkIf(4032);
			}
			connection.commit();
		} finally {
			connector.close();
		}
		result.sendResult();
	}
}
